package diagnostics

import android.util.Log

object Logger {
    /** Level 1 writes at debug priority, any other level at warning priority. */
    fun log(level: Int, tag: String, message: String) {
        Log.println(if (level == 1) Log.DEBUG else Log.WARN, tag, message)
    }

    fun isDebugEnabled(): Boolean = Log.isLoggable("Logger", Log.DEBUG)
}
