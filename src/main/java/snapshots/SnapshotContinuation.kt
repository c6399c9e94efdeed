package snapshots

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Waits for a snapshot's PNG bytes and hands the result on to [onResult]. */
class SnapshotContinuation(private val onResult: (Result<ByteArray>) -> Unit) : Continuation<ByteArray> {
    override val context: CoroutineContext = EmptyCoroutineContext

    override fun resumeWith(result: Result<ByteArray>) = onResult(result)
}

class SnapshotError(val code: String, message: String?, val details: Any?) : Exception(message)
