/*
 * Forwards debug and warning messages to Android's Log under the caller's tag.
 */
package support

import android.util.Log

object CameraLogger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}
