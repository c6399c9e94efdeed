package model

import java.time.Instant

/** Path segments; ordered segment by segment, a prefix before its extensions. */
data class ResourcePath(val segments: List<String>) : Comparable<ResourcePath> {
    override fun compareTo(other: ResourcePath): Int {
        for (i in 0 until minOf(segments.size, other.segments.size)) {
            val c = segments[i].compareTo(other.segments[i])
            if (c != 0) return c
        }
        return segments.size.compareTo(other.segments.size)
    }

    companion object {
        @JvmField val EMPTY = ResourcePath(emptyList())
    }
}

data class DocumentKey(val path: ResourcePath) : Comparable<DocumentKey> {
    override fun compareTo(other: DocumentKey) = path.compareTo(other.path)
}

class SnapshotVersion(val timestamp: Instant) : Comparable<SnapshotVersion?> {
    override fun compareTo(other: SnapshotVersion?) = timestamp.compareTo(other!!.timestamp)

    companion object {
        @JvmField val NONE = SnapshotVersion(Instant.EPOCH)
    }
}

/** A document at a version; one that does not exist at version zero is invalid (unknown to the cache). */
data class MutableDocument(
    val key: DocumentKey,
    var version: SnapshotVersion = SnapshotVersion.NONE,
    var data: Map<String, Any?> = emptyMap(),
    var exists: Boolean = false
) {
    fun isValidDocument() = exists || version > SnapshotVersion.NONE
}
