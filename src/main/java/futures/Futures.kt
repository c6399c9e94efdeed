/*
 * Small future helpers: an untyped async transform, a shared completed null future, a forwarding
 * wrapper that steps are chained onto, and a bridge to Guava's transformAsync.
 */
package futures

import com.google.common.util.concurrent.ForwardingListenableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import com.google.common.util.concurrent.Futures as GuavaFutures

fun interface AsyncTransform {
    fun apply(o: Any?): ListenableFuture<*>?
}

object ImmediateFuture {
    val NULL_FUTURE: ListenableFuture<Any?> = GuavaFutures.immediateFuture(null)
}

/** A future that further steps are chained onto. */
class FutureChain private constructor(delegate: ListenableFuture<Any?>) :
    ForwardingListenableFuture.SimpleForwardingListenableFuture<Any?>(delegate) {
    companion object {
        /**
         * Reuses a future that is already a FutureChain instead of wrapping it again.
         */
        fun from(future: ListenableFuture<Any?>): FutureChain = future as? FutureChain ?: FutureChain(future)
    }
}

object Futures {
    /**
     * Unchecked casts adapt AsyncTransform to Guava's typed function; transform runs on executor
     * after input succeeds.
     */
    @Suppress("UNCHECKED_CAST")
    fun transformAsync(input: ListenableFuture<*>, transform: AsyncTransform, executor: Executor): ListenableFuture<Any?> =
        GuavaFutures.transformAsync(input as ListenableFuture<Any?>, { transform.apply(it) as ListenableFuture<Any?> }, executor)
}
