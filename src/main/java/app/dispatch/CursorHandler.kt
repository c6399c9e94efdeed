package app.dispatch

import android.database.Cursor
import android.database.DatabaseUtils
import clientmetrics.LogEventDropReason
import eventstore.DatabaseFunction
import eventstore.SQLiteEventStore
import metrics.ClientMetrics

/**
 * Reads a (log_source, reason, events_dropped_count) cursor: groups the rows per source in [map], gathers
 * them in [holder] (first: window start, the last metrics upload; second: the sources) and builds ClientMetrics.
 */
class CursorHandler(
    val store: SQLiteEventStore,
    val map: HashMap<Any, Any>,
    val holder: DataHolder,
    val kind: Int
) : DatabaseFunction {
    override fun apply(input: Any?): Any? {
        val cursor = input as Cursor
        while (cursor.moveToNext()) {
            val number = cursor.getInt(1)
            val reason = LogEventDropReason.values().firstOrNull { it.number == number } ?: LogEventDropReason.REASON_UNKNOWN
            val drops = map.getOrPut(cursor.getString(0)) { ArrayList<Pair<LogEventDropReason, Long>>() }
            (drops as MutableList<Pair<LogEventDropReason, Long>>).add(reason to cursor.getLong(2))
        }
        val sources = holder.second as MutableList<Pair<String, List<Pair<LogEventDropReason, Long>>>>
        for ((source, drops) in map) {
            sources.add(source as String to drops as List<Pair<LogEventDropReason, Long>>)
        }
        holder.first = DatabaseUtils.longForQuery(store.getDb(), "SELECT last_metrics_upload_ms FROM global_log_event_state", null)
        return ClientMetrics(holder.first as Long, sources)
    }
}
