/*
 * Runs LocalStore cases over an in-memory SQLite persistence: acknowledging a mutation batch,
 * least-recently-used garbage collection, bundle freshness and named-query lookups, and a document
 * filter for a collection query. Each case goes through SwitchCallback with its number and returns
 * from get(). The store's caches are seeded directly beforehand.
 */
package local

import android.database.sqlite.SQLiteDatabase
import app.dispatch.BatchResult
import app.dispatch.SwitchCallback
import bundle.BundleMetadata
import collections.PersistentSortedMap
import com.google.protobuf.ByteString
import core.Query
import java.time.Instant
import model.DocumentKey
import model.MutableDocument
import model.ResourcePath
import model.SnapshotVersion
import mutation.Mutation
import mutation.MutationBatch
import mutation.MutationResult
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import support.PathEncoder

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val persistence = SqlitePersistence(SQLiteDatabase.create(null))
    private val store = LocalStore(persistence)

    private fun key(path: String) = DocumentKey(ResourcePath(path.split("/")))
    private fun v(seconds: Long) = SnapshotVersion(Instant.ofEpochSecond(seconds))
    /**
     * Builds a batch result at version 100 with a one-byte stream token and the given per-document
     * versions, then acknowledges it through case 13.
     */
    private fun ack(batch: MutationBatch, results: List<MutationResult>, versions: Map<DocumentKey, SnapshotVersion>) =
        SwitchCallback(13, store, BatchResult(batch, v(100), ArrayList(results), ByteString.copyFrom(byteArrayOf(7)), PersistentSortedMap(versions))).get()

    @Test
    fun acknowledgesFirstBatch() {
        val a = key("rooms/a")
        val b = key("rooms/b")
        store.remoteDocuments.add(MutableDocument(b, data = mapOf("x" to "server"), exists = true), v(200))
        val first = MutationBatch(1, listOf(Mutation(a, mapOf("n" to 1), listOf("t")), Mutation(b, mapOf("x" to "mine"))))
        val second = MutationBatch(2, listOf(Mutation(a, mapOf("m" to 2))))
        store.mutationQueue.batches += listOf(first, second)
        store.localDocuments.recalculateAndSaveOverlays(store.remoteDocuments.getAll(setOf(a, b)))
        // The overlay applies both queued batches over the remote document, so transform field t
        // is still null before acknowledgement.
        assertEquals(mapOf("n" to 1, "t" to null, "m" to 2), store.localDocuments.getDocuments(setOf(a))[a]!!.data)

        // Acknowledging the first batch stores the token, drops the batch from the queue, sets a's
        // remote version to 100 and fills t with the transform result "T". Meanwhile b's remote
        // copy at version 200 keeps the server data.
        val docs = ack(first, listOf(MutationResult(listOf("T")), MutationResult(emptyList())), mapOf(a to v(100), b to v(100))) as Map<*, *>

        assertEquals(7, store.mutationQueue.lastStreamToken.byteAt(0).toInt())
        assertEquals(listOf(second), store.mutationQueue.batches)
        assertEquals(Instant.ofEpochSecond(100), store.remoteDocuments.get(a).version.timestamp)
        assertEquals(mapOf("n" to 1, "t" to "T", "m" to 2), (docs[a] as MutableDocument).data)
        assertEquals(mapOf("x" to "server"), (docs[b] as MutableDocument).data)
    }

    @Test
    fun rejectsBadAcknowledgements() {
        val a = key("rooms/a")
        val first = MutationBatch(1, listOf(Mutation(a, mapOf("n" to 1))))
        val second = MutationBatch(2, listOf(Mutation(a, mapOf("n" to 2))))
        store.mutationQueue.batches += listOf(first, second)
        // Acknowledging the second batch while the first is queued fails, every written document
        // needs a version, and the result count must equal the mutation count.
        assertThrows(IllegalStateException::class.java) { ack(second, listOf(MutationResult(emptyList())), mapOf(a to v(100))) }
        val missing = assertThrows(IllegalStateException::class.java) { ack(first, listOf(MutationResult(emptyList())), emptyMap()) }
        assertEquals("docVersions should contain every doc in the write.", missing.message)
        val mismatch = assertThrows(IllegalStateException::class.java) { ack(first, emptyList(), mapOf(a to v(100))) }
        assertEquals("Mismatch between mutations length (1) and results length (0)", mismatch.message)
    }

    private fun collect(threshold: Long) =
        SwitchCallback(14, store, GarbageCollector(LruReferenceDelegate(persistence), GarbageCollector.Params(threshold))).get()

    /**
     * Reads the first column of every row as strings.
     */
    private fun column(sql: String) = persistence.query(sql).startQuery().use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    @Test
    fun collectsLeastRecentlyUsed() {
        for (i in 1..20) persistence.targetCache.addTargetData(TargetData(i, i.toLong()))
        for (i in 1..10) {
            val doc = key("rooms/d$i")
            store.remoteDocuments.add(MutableDocument(doc, exists = true), v(1))
            persistence.database.execSQL("INSERT INTO target_documents VALUES (0, ?, ?)", arrayOf(PathEncoder.encode(doc.path), i))
        }
        // A negative threshold disables collection and a threshold above the cache size skips it;
        // both outcomes are logged and remove nothing.
        collect(-1)
        collect(Long.MAX_VALUE)
        val logs = ShadowLog.getLogsForTag("LruGarbageCollector").map { it.msg }
        assertEquals("Garbage collection skipped; disabled", logs[0])
        assertTrue(logs[1].endsWith("is lower than threshold ${Long.MAX_VALUE}"))
        assertEquals(20, column("SELECT target_id FROM targets").size)

        // Threshold 0 collects: the expected state drops targets 1 and 2 and documents d1 and d2,
        // whose sequence numbers are 1 and 2, leaving a target count of 18.
        collect(0)
        assertEquals((3..20).map { "$it" }, column("SELECT target_id FROM targets ORDER BY target_id"))
        assertEquals(listOf("18"), column("SELECT target_count FROM target_globals"))
        assertEquals((3..10).map { PathEncoder.encode(key("rooms/d$it").path) }.sorted(), column("SELECT path FROM target_documents").sorted())
        assertEquals(listOf(false, false, true), (1..3).map { key("rooms/d$it") in store.remoteDocuments.documents })
    }

    @Test
    fun answersBundleQueries() {
        store.bundleCache.bundles["b"] = BundleMetadata("b", v(100))
        val newer = { id: String, seconds: Long -> SwitchCallback(15, store, BundleMetadata(id, v(seconds))).get() }
        // A bundle counts as already loaded when the cached one's version is equal or later: 90
        // and 100 give true, while 110 and an unknown id give false.
        assertEquals(listOf(true, true, false, false), listOf(newer("b", 90), newer("b", 100), newer("b", 110), newer("c", 90)))

        val query = Query(ResourcePath(listOf("rooms")))
        store.bundleCache.namedQueries["latest"] = query
        assertEquals(query, SwitchCallback(16, store, "latest").get())
        // An unknown query name gives null.
        assertEquals(null, SwitchCallback(16, store, "other").get())
    }

    @Test
    fun filtersDocuments() {
        val nested = key("rooms/a/messages/m")
        val filter = SwitchCallback(17, Query(ResourcePath(listOf("rooms"))), setOf(nested))
        val matches = { k: DocumentKey -> filter.apply(MutableDocument(k, exists = true)) }
        // The filter admits documents directly under rooms and keys in the given set, but not
        // other nested documents.
        assertEquals(listOf(true, true, false), listOf(matches(key("rooms/a")), matches(nested), matches(key("rooms/a/messages/n"))))
    }
}
