/*
 * Holds an activity's result code with its optional data intent, plus a generic result callback.
 */
package results

import android.content.Intent

class ActivityOutcome(val resultCode: Int, val data: Intent?)

fun interface ResultCallback {
    fun accept(o: Any?)
}
