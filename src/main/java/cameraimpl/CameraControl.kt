// Plain stand-in for the camera device's control (not rebuilt): it keeps capture callbacks and
// passes each capture result reported through reportCaptureResult to them.
package cameraimpl

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

class CameraControl {
    private val callbacks = CopyOnWriteArrayList<Pair<Executor, CaptureCallback>>()

    fun addCaptureCallback(executor: Executor, callback: CaptureCallback) {
        callbacks.add(executor to callback)
    }

    fun removeCaptureCallback(callback: CaptureCallback) {
        callbacks.removeIf { it.second === callback }
    }

    /** What the device does when a capture completes. */
    fun reportCaptureResult(result: Any?) {
        for ((executor, callback) in callbacks) executor.execute { callback.onCaptureCompleted(result) }
    }

    fun interface CaptureCallback {
        fun onCaptureCompleted(result: Any?)
    }
}
