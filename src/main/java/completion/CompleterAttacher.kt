/*
 * A single-method callback handed a Completer, returning any value.
 */
package completion

import concurrent.Completer

fun interface CompleterAttacher {
    fun waitForNextFrame(completer: Completer): Any?
}
