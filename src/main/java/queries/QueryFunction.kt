/*
 * Reads the distinct transport_name, priority and extras triples from the events table and
 * rebuilds one TransportContext for each, running the loop inside SQLiteEventStore.readCursor and
 * returning the list.
 */
package queries

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import datatransport.Priority
import eventstore.DatabaseFunction
import eventstore.SQLiteEventStore
import transport.TransportContext

/** A query over the event database; kind 5 (the only one used) lists the transport contexts that have stored events. */
class QueryFunction(val kind: Int) : DatabaseFunction {
    override fun apply(input: Any?): Any? {
        val cursor = (input as SQLiteDatabase).rawQuery("SELECT DISTINCT transport_name, priority, extras FROM events", null)
        return SQLiteEventStore.readCursor(cursor) {
            val contexts = ArrayList<TransportContext>()
            while (cursor.moveToNext()) {
                val builder = TransportContext.builder().setBackendName(cursor.getString(0))
                // The priority column holds the enum ordinal; a number outside the enum's range
                // throws ArrayIndexOutOfBoundsException.
                builder.priority = Priority.values()[cursor.getInt(1)]
                // Extras are stored as Base64 without line wrapping; a null column leaves extras
                // null.
                builder.extras = cursor.getString(2)?.let { Base64.decode(it, Base64.NO_WRAP) }
                contexts.add(builder.build())
            }
            contexts
        }
    }
}
