/*
 * Drives a SQLiteEventStore with config (3, 1000) and a settable clock. The tests bear out a
 * three-event batch and a 1000 ms age limit for that config. Events go in by raw inserts into its
 * tables, and the store's query, delete, drop-metrics, cleanup, metrics-reset and scheduling cases
 * run against them. The now field is the clock, so tests move time by assigning it, and helpers
 * read single values back with SQL.
 */
package eventstore

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteException
import app.dispatch.DataHolder
import app.dispatch.SwitchCallback
import clientmetrics.LogEventDropReason.INVALID_PAYLOD
import clientmetrics.LogEventDropReason.MESSAGE_TOO_OLD
import com.google.android.gms.internal.firebase_auth_api.z1_2
import datatransport.Priority
import datatransport.Priority.*
import geocoding.ChannelCallbackWrapper
import metrics.ClientMetrics
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import remote.WorkQueue
import transport.TransportContext

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    /**
     * The clock value read by the store; at 5000 the cleanup test expires events older than 4000.
     */
    private var now = 5000L
    private val store = SQLiteEventStore(EventStoreConfig(3, 1000), Clock { now })
    private val db = store.getDb()
    private val up = z1_2(store, store)

    private fun ctx(name: String, priority: Priority, extras: ByteArray? = null) =
        TransportContext.builder().setBackendName(name).also { it.priority = priority; it.extras = extras }.build()

    private fun insert(name: String, priority: Priority, time: Long, extras: String? = null) = db.insert("events", null,
        ContentValues().apply { put("transport_name", name); put("priority", priority.ordinal); put("timestamp_ms", time); put("extras", extras) })

    private fun count(sql: String) = DatabaseUtils.longForQuery(db, sql, null)
    private fun dropped(src: String, reason: Int) =
        count("SELECT events_dropped_count FROM log_event_dropped WHERE log_source = '$src' AND reason = $reason")

    @Test
    fun loadsBatchToppedUpUntilFull() {
        insert("b", HIGHEST, 1); val d1 = insert("b", DEFAULT, 3); val d2 = insert("b", DEFAULT, 2)
        val low = insert("b", VERY_LOW, 4); insert("other", DEFAULT, 0)
        db.execSQL("INSERT INTO event_metadata VALUES (?, 'k', 'v')", arrayOf(d1))
        // The expected batch takes backend b's DEFAULT events in timestamp order (d2 at 2, then d1
        // at 3), then the VERY_LOW one to reach three; the HIGHEST event and other backends are
        // left out.
        val events = store.query(SwitchCallback(0, store, ctx("b", DEFAULT))) as List<PersistedEvent>
        assertEquals(listOf(d2, d1, low), events.map { it.id })
        assertEquals(mapOf("k" to "v"), events[1].event.metadata)
    }

    @Test
    fun deletesIds() {
        val a = insert("b", DEFAULT, 1); val b = insert("b", DEFAULT, 2); val c = insert("b", DEFAULT, 3)
        SwitchCallback(23, up, listOf(a, c)).delete()
        // Case 23 deletes ids a and c, so group_concat leaves only b.
        assertEquals(b, count("SELECT group_concat(_id) FROM events"))
        db.close()
        // An empty id list returns null even with the database closed.
        assertNull(SwitchCallback(23, up, emptyList<Long>()).delete())
    }

    @Test
    fun recordsInvalidPayloads() {
        // Case 1 adds each map count to a per-source invalid-payload tally, so s totals 2+3=5 in
        // one row and t gets its own row.
        SwitchCallback(1, up, hashMapOf("s" to 2)).delete()
        SwitchCallback(1, up, hashMapOf("s" to 3, "t" to 1)).delete()
        assertEquals(5, dropped("s", INVALID_PAYLOD.number))
        assertEquals(2, count("SELECT COUNT(*) FROM log_event_dropped"))
    }

    @Test
    fun readsMetricsAndRollsBackOnFailure() {
        store.recordLogEventDropped(4, MESSAGE_TOO_OLD, "s")
        store.recordLogEventDropped(1, INVALID_PAYLOD, "s")
        store.recordLogEventDropped(2, INVALID_PAYLOD, "t")
        // Case 8 reads the drop counts grouped by source and reason, and the window start equals
        // the clock value 5000.
        val metrics = ChannelCallbackWrapper(store, 8).runInTransaction() as ClientMetrics
        assertEquals(5000, metrics.windowStartMs)
        val s = setOf(MESSAGE_TOO_OLD to 4L, INVALID_PAYLOD to 1L)
        assertEquals(mapOf("s" to s, "t" to setOf(INVALID_PAYLOD to 2L)), metrics.logSources.associate { it.first to it.second.toSet() })
        db.execSQL("DROP TABLE log_event_dropped")
        // Once the table is gone the read throws and no transaction is left open.
        assertThrows(SQLiteException::class.java) { ChannelCallbackWrapper(store, 8).runInTransaction() }
        assertFalse(db.inTransaction())
    }

    @Test
    fun cleansUpOldEvents() {
        insert("a", DEFAULT, 3000); insert("a", HIGHEST, 3999); insert("b", DEFAULT, 100); insert("b", DEFAULT, 4000)
        // Cleanup removes three events older than now minus 1000 (3000, 3999 and 100, while 4000
        // stays) and records two MESSAGE_TOO_OLD drops for a.
        assertEquals(3, ChannelCallbackWrapper(store, 9).runInTransaction())
        assertEquals(1, count("SELECT COUNT(*) FROM events"))
        assertEquals(2, dropped("a", MESSAGE_TOO_OLD.number))
    }

    @Test
    fun resetsMetrics() {
        store.recordLogEventDropped(1, INVALID_PAYLOD, "s")
        now = 7000
        // Case 10 clears the drop tally and stamps the last upload time with the clock, now 7000.
        ChannelCallbackWrapper(up, 10).runInTransaction()
        assertEquals(0, count("SELECT COUNT(*) FROM log_event_dropped"))
        assertEquals(7000, count("SELECT last_metrics_upload_ms FROM global_log_event_state"))
    }

    @Test
    fun schedulesContextsOnce() {
        insert("a", DEFAULT, 1); insert("a", DEFAULT, 2); insert("b", HIGHEST, 3, "AQI=")
        val queue = WorkQueue(1)
        val holder = DataHolder(0, false).apply { first = store; second = queue }
        // Running twice still schedules each context once: both a events share one context, and
        // b's stored extras column becomes its context's extras bytes.
        ChannelCallbackWrapper(holder, 0).runInTransaction()
        ChannelCallbackWrapper(holder, 0).runInTransaction()
        assertEquals(listOf(ctx("a", DEFAULT) to 1, ctx("b", HIGHEST, byteArrayOf(1, 2)) to 1), queue.scheduled)
        // A direct schedule call with the third argument true still adds an entry.
        queue.schedule(ctx("a", DEFAULT), 2, true)
        assertEquals(3, queue.scheduled.size)
    }
}
