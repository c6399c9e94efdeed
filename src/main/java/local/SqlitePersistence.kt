/*
 * Creates the three target tables on a SQLite database and offers SqlQuery, which binds arguments
 * by their type and streams each row to a RowHandler, and TargetCache, which keeps the targets
 * table and a target count held in memory. The count is read from target_globals once and written
 * back only by saveMetadata, so addTargetData stores it at once while removeTarget changes only
 * the in-memory value.
 */
package local

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import java.nio.ByteBuffer

/** The LRU-managed part of the store on SQLite; target 0 in target_documents marks orphaned documents. */
class SqlitePersistence(val database: SQLiteDatabase) {
    val remoteDocumentCache = RemoteDocumentCache()
    val targetCache: TargetCache

    init {
        database.execSQL("CREATE TABLE IF NOT EXISTS targets (target_id INTEGER PRIMARY KEY, target_proto BLOB, last_listen_sequence_number INTEGER)")
        database.execSQL("CREATE TABLE IF NOT EXISTS target_documents (target_id INTEGER, path TEXT, sequence_number INTEGER, PRIMARY KEY (target_id, path))")
        database.execSQL("CREATE TABLE IF NOT EXISTS target_globals (target_count INTEGER)")
        // Seeds the single counter row only when the table is empty, so reopening a database keeps
        // its stored count.
        database.execSQL("INSERT INTO target_globals SELECT 0 WHERE NOT EXISTS (SELECT * FROM target_globals)")
        // Must follow the table creation, because TargetCache reads target_globals while it is
        // being constructed.
        targetCache = TargetCache(this)
    }

    fun query(sql: String) = SqlQuery(database, sql)
}

fun interface RowHandler {
    fun accept(row: Cursor)
}

/** A query whose arguments are bound with their own types (numbers as integers, byte arrays as blobs). */
class SqlQuery(private val db: SQLiteDatabase, private val sql: String) {
    private var args: Array<out Any?> = emptyArray()

    /**
     * Replaces any earlier arguments and returns this query, so a call to forEach can follow.
     */
    fun binding(vararg values: Any?): SqlQuery {
        args = values
        return this
    }

    /** Hands every row to [handler] and returns the number of rows. */
    fun forEach(handler: RowHandler): Int {
        var rows = 0
        startQuery().use { cursor ->
            while (cursor.moveToNext()) {
                handler.accept(cursor)
                rows++
            }
        }
        return rows
    }

    /**
     * Binds through a cursor factory so arguments keep their type: a number binds as an integer, a
     * ByteArray as a blob, anything else as its text, at 1-based positions.
     */
    fun startQuery(): Cursor = db.rawQueryWithFactory({ _, driver, table, query ->
        args.forEachIndexed { i, arg ->
            when (arg) {
                is Number -> query.bindLong(i + 1, arg.toLong())
                is ByteArray -> query.bindBlob(i + 1, arg)
                else -> query.bindString(i + 1, arg.toString())
            }
        }
        SQLiteCursor(driver, table, query)
    }, sql, null, "")
}

class TargetData(val targetId: Int, val sequenceNumber: Long)

/** The targets table; its count is kept in target_globals by [saveMetadata]. */
class TargetCache(val db: SqlitePersistence) {
    var targetCount = db.query("SELECT target_count FROM target_globals").startQuery().use {
        if (it.moveToFirst()) it.getLong(0) else 0L
    }

    fun addTargetData(data: TargetData) {
        // The target id in 4 bytes, then the sequence number in 8, big-endian, which is the order
        // decodeTargetData reads them back.
        val proto = ByteBuffer.allocate(12).putInt(data.targetId).putLong(data.sequenceNumber).array()
        db.database.execSQL("INSERT INTO targets VALUES (?, ?, ?)", arrayOf(data.targetId, proto, data.sequenceNumber))
        targetCount++
        saveMetadata()
    }

    fun removeTarget(targetId: Int) {
        db.database.execSQL("DELETE FROM target_documents WHERE target_id = ?", arrayOf(targetId))
        db.database.execSQL("DELETE FROM targets WHERE target_id = ?", arrayOf(targetId))
        targetCount--
    }

    fun decodeTargetData(proto: ByteArray) = ByteBuffer.wrap(proto).let { TargetData(it.int, it.long) }

    fun saveMetadata() {
        db.database.execSQL("UPDATE target_globals SET target_count = ?", arrayOf(targetCount))
    }
}
