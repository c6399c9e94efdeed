/*
 * Wraps a Guava SettableFuture: the creator hands out future and settles it through set or
 * setException.
 */
package concurrent

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

/** Settles the future its creator reads. */
class Completer {
    private val settable: SettableFuture<Any?> = SettableFuture.create()
    val future: ListenableFuture<Any?> = settable

    /**
     * Both setters return false when the future is already settled, and the first outcome stays.
     */
    fun set(value: Any?): Boolean = settable.set(value)

    fun setException(t: Throwable): Boolean = settable.setException(t)
}
