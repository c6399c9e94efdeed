package core

import model.MutableDocument
import model.ResourcePath

/** A collection query over the documents directly inside [path]. */
class Query(val path: ResourcePath) {
    fun matches(doc: MutableDocument) = doc.exists && doc.key.path.segments.dropLast(1) == path.segments
}
