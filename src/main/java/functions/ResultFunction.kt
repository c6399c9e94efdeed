/*
 * Maps a result value to a state snapshot, or to null.
 */
package functions

import state.StateSnapshot

fun interface ResultFunction {
    fun applyResult(o: Any?): StateSnapshot?
}
