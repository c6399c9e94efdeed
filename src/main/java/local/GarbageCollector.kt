package local

import android.database.Cursor
import java.util.PriorityQueue
import model.DocumentKey
import model.ResourcePath
import support.PathEncoder

class GarbageCollector(val delegate: LruReferenceDelegate, val params: Params) {
    /** A [cacheSizeThreshold] of -1 disables collection. */
    class Params(val cacheSizeThreshold: Long)
}

/** Documents in [pins] are held by local views and survive collection. */
class LruReferenceDelegate(val persistence: SqlitePersistence) {
    val pins = HashSet<DocumentKey>()
}

/** What one collection pass did; the default is a pass that did not run. */
class CollectionResults(
    val hasRun: Boolean = false,
    val sequenceNumbersCollected: Int = 0,
    val targetsRemoved: Int = 0,
    val documentsRemoved: Int = 0
)

/** Keeps the lowest sequence numbers; COMPARATOR puts the highest kept number at the queue's head. */
class SequenceNumberBuffer {
    var maxElements = 0
    var queue: PriorityQueue<Long>? = null

    companion object {
        @JvmField val COMPARATOR: Comparator<Long> = reverseOrder()
    }
}

/** Feeds [buffer] with target sequence numbers (kind 0, from TargetData) or document ones (kind 1). */
class SequenceNumberCollector(private val buffer: SequenceNumberBuffer, private val kind: Int) {
    fun accept(value: Any?) {
        val number = if (kind == 0) (value as TargetData).sequenceNumber else value as Long
        val queue = buffer.queue!!
        if (queue.size < buffer.maxElements) {
            queue.add(number)
        } else if (number < queue.peek()) {
            queue.poll()
            queue.add(number)
        }
    }
}

/** Removes each listed target that is not active, with its documents, counting it in removed[0]. */
class TargetRowHandler(
    private val targetCache: TargetCache,
    private val activeTargets: Map<Int, TargetData>,
    private val removed: IntArray,
    kind: Int
) : RowHandler {
    override fun accept(row: Cursor) {
        val targetId = row.getInt(0)
        if (targetId !in activeTargets) {
            targetCache.removeTarget(targetId)
            removed[0]++
        }
    }
}

/** Removes each listed orphaned path that is not pinned and records the last path seen. */
class DocumentRowHandler(
    private val delegate: LruReferenceDelegate,
    private val removed: IntArray,
    private val removedKeys: ArrayList<Any?>,
    private val lastPath: Array<ResourcePath>,
    kind: Int
) : RowHandler {
    override fun accept(row: Cursor) {
        val encoded = row.getString(0)
        val key = DocumentKey(PathEncoder.decode(encoded))
        if (key !in delegate.pins) {
            delegate.persistence.database.execSQL(
                "DELETE FROM target_documents WHERE target_id = 0 AND path = ?", arrayOf(encoded)
            )
            removedKeys.add(key)
            removed[0]++
        }
        lastPath[0] = key.path
    }
}
