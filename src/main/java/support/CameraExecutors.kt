/*
 * Exposes Guava's direct executor, which runs each task on the calling thread.
 */
package support

import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executor

object CameraExecutors {
    fun directExecutor(): Executor = MoreExecutors.directExecutor()
}
