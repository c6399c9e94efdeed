package remote

import java.time.Instant
import model.DocumentKey
import model.MutableDocument
import model.ResourcePath
import model.SnapshotVersion
import proto.Timestamp
import protocol.LookupResult

/** Turns server replies into the local model. */
object ResponseDecoder {
    fun decodeVersion(time: Timestamp): SnapshotVersion =
        SnapshotVersion(Instant.ofEpochSecond(time.seconds, time.nanos.toLong()))

    /** A found document at its update time, or a missing one as a no-document at [readTime]. */
    fun decodeResult(result: LookupResult, readTime: SnapshotVersion): MutableDocument {
        val found = result.found ?: return MutableDocument(decodeKey(result.missing!!), readTime)
        return MutableDocument(
            decodeKey(found.name), decodeVersion(found.updateTime), found.fields.mapValues { it.value.value }, true
        )
    }

    /** Drops the "projects/p/databases/d/documents" prefix of a resource name. */
    private fun decodeKey(name: String) = DocumentKey(ResourcePath(name.split('/').drop(5)))
}
