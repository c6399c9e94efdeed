/*
 * Keeps events waiting for upload, and dropped-event counts, in SQLite. The constructor creates
 * the four tables if they are missing and seeds the single last-upload row with the clock's time.
 * query runs a DatabaseFunction inside one transaction. loadEvents reads one context's events
 * through readCursor, and recordLogEventDropped adds to the counts inside query.
 */
package eventstore

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import clientmetrics.LogEventDropReason
import transport.TransportContext

fun interface Clock {
    fun now(): Long
}

class EventStoreConfig(val loadBatchSize: Int, val cleanUpAge: Long)

/** The event store over its own SQLite database ([db], in memory unless the caller hands one in). */
class SQLiteEventStore(
    val config: EventStoreConfig,
    val clock: Clock = Clock { System.currentTimeMillis() },
    private val db: SQLiteDatabase = SQLiteDatabase.create(null)
) : EventQueue, MetricsStore {
    init {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, extras TEXT, timestamp_ms INTEGER NOT NULL, payload BLOB)"
        )
        db.execSQL("CREATE TABLE IF NOT EXISTS event_metadata (event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))"
        )
        db.execSQL("CREATE TABLE IF NOT EXISTS global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        // The insert runs only when the table is empty, so an existing database keeps its first
        // recorded upload time and the table keeps exactly one row.
        db.execSQL(
            "INSERT INTO global_log_event_state SELECT ? WHERE NOT EXISTS (SELECT 1 FROM global_log_event_state)",
            arrayOf(clock.now())
        )
    }

    fun getDb() = db

    /** Runs [fn] on the database inside one transaction. */
    fun query(fn: DatabaseFunction): Any? {
        // The transaction commits only when fn returns normally. Otherwise endTransaction in
        // finally rolls it back and the exception propagates to the caller.
        db.beginTransaction()
        try {
            val result = fn.apply(db)
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /** Events of the context's backend, priority and extras, oldest first, at most [limit]. */
    fun loadEvents(db: SQLiteDatabase, context: TransportContext, limit: Int): MutableList<PersistedEvent> {
        // Extras are matched as Base64 text without line wrapping. Null extras need IS NULL,
        // because "= NULL" never matches in SQL.
        val extras = context.extras?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        // The arguments follow placeholder order, and listOfNotNull drops the null extras argument
        // to match the missing third placeholder. Ordering by timestamp and then _id breaks ties
        // in insertion order.
        val cursor = db.query(
            "events", arrayOf("_id", "timestamp_ms", "payload"),
            "transport_name = ? AND priority = ? AND extras " + if (extras == null) "IS NULL" else "= ?",
            listOfNotNull(context.backendName, context.priority.ordinal.toString(), extras).toTypedArray(),
            null, null, "timestamp_ms, _id", limit.toString()
        )
        return readCursor(cursor) {
            val events = ArrayList<PersistedEvent>()
            while (cursor.moveToNext()) {
                // Metadata is not read here, so every loaded event has an empty metadata map.
                val event = EventInternal(cursor.getLong(1), cursor.getBlob(2), emptyMap())
                events.add(PersistedEvent(cursor.getLong(0), context, event))
            }
            events
        } as MutableList<PersistedEvent>
    }

    /** Adds [count] to the dropped-event count of [logSource] for [reason]. */
    fun recordLogEventDropped(count: Long, reason: LogEventDropReason, logSource: String) {
        query {
            // Creates the (source, reason) row at zero if it is missing; the primary key makes
            // IGNORE skip rows that already exist. The update then always adds: for example,
            // recording 3 and then 2 for one source and reason leaves 5.
            db.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", arrayOf<Any>(logSource, reason.number))
            db.execSQL(
                "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? " +
                    "WHERE log_source = ? AND reason = ?",
                arrayOf<Any>(count, logSource, reason.number)
            )
        }
    }

    companion object {
        /** Hands [cursor] to [handler] and closes it. */
        fun readCursor(cursor: Cursor, handler: DatabaseFunction): Any? {
            try {
                // The cursor is closed even when the handler throws.
                return handler.apply(cursor)
            } finally {
                cursor.close()
            }
        }

        /** The ids as an SQL list, e.g. "(1,2,3)". */
        fun toIdList(ids: Iterable<*>) = ids.joinToString(",", "(", ")")
    }
}
