/*
 * Tests the callbacks that turn a completed task into a reply. SwitchCallback mode 8 fills a
 * TaskCompletionSource with an aggregate snapshot. Mode 21 renames aggregation results through an
 * alias map. ChannelCallbackWrapper turns a batch reply into documents, and mode 0 drops one
 * pending request. A failed task is rethrown as the same exception; an UNAUTHENTICATED failure
 * sets the credentials' tokenInvalidated flag and a PERMISSION_DENIED one does not.
 */
package remote

import api.AggregateQuery
import api.AggregateQuerySnapshot
import api.ErrorCode
import api.FirestoreException
import app.dispatch.PendingRequests
import app.dispatch.SwitchCallback
import com.google.android.gms.tasks.*
import core.Query
import datastore.DatastoreCall
import geocoding.ChannelCallbackWrapper
import java.time.Instant
import model.MutableDocument
import model.ResourcePath
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import proto.*
import protocol.*

@RunWith(RobolectricTestRunner::class)
class DatastoreRepliesTest {
    // Shared failed tasks, so assertions can compare exception identity against them.
    private val unauth = Tasks.forException<Any?>(FirestoreException("expired", ErrorCode.UNAUTHENTICATED))
    private val denied = Tasks.forException<Any?>(FirestoreException("denied", ErrorCode.PERMISSION_DENIED))

    // assertSame makes sure the call rethrows the task's own exception object rather than a
    // wrapper around it.
    private fun failsWith(task: Task<Any?>, call: () -> Any?) =
        assertSame(task.exception, assertThrows(Exception::class.java) { call() })

    @Test
    fun aggregation() {
        val query = AggregateQuery(Query(ResourcePath(listOf("rooms"))))
        val ok = TaskCompletionSource<Any?>()
        SwitchCallback(8, query, ok).then(Tasks.forResult(mapOf("count" to Value(3L))))
        val snapshot = ok.task.result as AggregateQuerySnapshot
        assertSame(query, snapshot.query)
        assertEquals(mapOf("count" to Value(3L)), snapshot.data)
        val failed = TaskCompletionSource<Any?>()
        SwitchCallback(8, query, failed).then(denied)
        assertSame(denied.exception, failed.task.exception)

        val datastore = Datastore(CredentialsProvider())
        val none = HashMap<Any, Any>()
        val reply = Tasks.forResult<Any?>(AggregationQueryResponse(AggregationResult(mapOf("k1" to Value(5L)))))
        // The server key "k1" is mapped back to its alias, so k1→5 becomes count→5.
        assertEquals(mapOf("count" to Value(5L)), SwitchCallback(21, datastore, hashMapOf("k1" to "count")).then(reply))
        // With an empty alias map, any result key is unknown, and the error message names that
        // key.
        val e = assertThrows(IllegalStateException::class.java) { SwitchCallback(21, datastore, none).then(reply) }
        assertEquals("k1 not present in aliasMap", e.message)
        failsWith(denied) { SwitchCallback(21, datastore, none).then(denied) }
        // This check must come before the unauthenticated call, since all three calls share one
        // provider.
        assertFalse(datastore.credentialsProvider.tokenInvalidated)
        failsWith(unauth) { SwitchCallback(21, datastore, none).then(unauth) }
        assertTrue(datastore.credentialsProvider.tokenInvalidated)
    }

    @Test
    fun batchReply() {
        val call = DatastoreCall(ResponseDecoder, CredentialsProvider())
        val prefix = "projects/p/databases/d/documents/rooms/"
        val found = LookupResult(Document(prefix + "a", mapOf("n" to Value(1L)), Timestamp(50, 7)), null)
        // The missing "b" comes before the found "a", and the output keeps that order.
        val reply = BatchResponse(Timestamp(100, 0), listOf(LookupResult(null, prefix + "b"), found))
        @Suppress("UNCHECKED_CAST")
        val docs = ChannelCallbackWrapper(call, 0).then(Tasks.forResult(reply)) as List<MutableDocument>
        // Missing b takes the batch read time of 100 s with empty data and exists false. Found a
        // keeps its own update time of 50 s 7 ns, and Value(1L) is unwrapped to 1L.
        assertEquals(
            listOf(listOf("rooms", "b"), Instant.ofEpochSecond(100), emptyMap<String, Any?>(), false,
                listOf("rooms", "a"), Instant.ofEpochSecond(50, 7), mapOf("n" to 1L), true),
            docs.flatMap { listOf(it.key.path.segments, it.version.timestamp, it.data, it.exists) })
        // A batch with no results gives an empty list, not an error.
        assertEquals(emptyList<Any?>(), ChannelCallbackWrapper(call, 0).then(Tasks.forResult(BatchResponse(Timestamp(1, 0), listOf()))))
        failsWith(denied) { ChannelCallbackWrapper(call, 0).then(denied) }
        assertFalse(call.credentials.tokenInvalidated)
        failsWith(unauth) { ChannelCallbackWrapper(call, 0).then(unauth) }
        assertTrue(call.credentials.tokenInvalidated)
    }

    @Test
    fun pendingRequestRemoved() {
        val pending = PendingRequests()
        val task = Tasks.forResult<Any?>("token")
        pending.requests.put("a", task)
        pending.requests.put("b", task)
        // The task is passed through unchanged, and only the entry under key "a" is removed.
        assertSame(task, SwitchCallback(0, pending, "a").then(task))
        assertNull(pending.requests["a"])
        assertSame(task, pending.requests["b"])
    }
}
