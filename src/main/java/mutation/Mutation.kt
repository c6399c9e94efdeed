package mutation

import java.util.TreeSet
import model.DocumentKey
import model.MutableDocument

/** Sets [fields] on the document at [key]; [transforms] name fields whose values the server computes. */
class Mutation(val key: DocumentKey, val fields: Map<String, Any?>, val transforms: List<String> = emptyList()) {
    /** Applies the acknowledged write: the fields, then the server's transform results by position. */
    fun applyToRemoteDocument(doc: MutableDocument, result: MutationResult) {
        doc.data = doc.data + fields + transforms.zip(result.transformResults)
        doc.exists = true
    }

    /** Applies the pending write locally; transformed fields hold null until the server answers. */
    fun applyToLocalView(doc: MutableDocument) {
        doc.data = doc.data + fields + transforms.associateWith { null }
        doc.exists = true
    }
}

class MutationBatch(val batchId: Int, val mutations: List<Mutation>) {
    fun getKeys(): Set<DocumentKey> = mutations.mapTo(TreeSet()) { it.key }
}

class MutationResult(val transformResults: List<Any?>)
