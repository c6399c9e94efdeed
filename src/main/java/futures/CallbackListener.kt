/*
 * Runs once future is done. It reads the future with Guava's getDone and calls exactly one
 * callback method, with either the value or the failure.
 */
package futures

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import com.google.common.util.concurrent.Futures as GuavaFutures

/** Hands the finished [future]'s value or failure to [callback]. */
class CallbackListener(
    kind: Int,
    private val future: ListenableFuture<Any?>,
    private val callback: FutureCallback<Any?>
) : Runnable {
    override fun run() {
        val value = try {
            GuavaFutures.getDone(future)
        } catch (e: ExecutionException) {
            callback.onFailure(e.cause ?: e)
            return
        } catch (e: Throwable) {
            callback.onFailure(e)
            return
        }
        // This call sits outside the try, so an exception thrown by onSuccess is not passed to
        // onFailure.
        callback.onSuccess(value)
    }
}
