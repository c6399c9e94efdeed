package protocol

import proto.Timestamp
import proto.Value

/** The reply to a batch document lookup: one result per requested name, all read at [readTime]. */
class BatchResponse(private val readTime: Timestamp, private val results: List<LookupResult>) {
    fun getReadTime(): Timestamp = readTime
    fun getResultCount(): Int = results.size
    fun getResult(i: Int): LookupResult = results[i]
}

/** Either the [found] document or, when it does not exist, its [missing] name. */
class LookupResult(val found: Document?, val missing: String?)

/** A stored document; [name] is the full resource name "projects/p/databases/d/documents/...". */
class Document(val name: String, val fields: Map<String, Value>, val updateTime: Timestamp)
