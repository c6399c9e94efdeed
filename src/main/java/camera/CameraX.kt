// Holds CameraX.Device, a plain stand-in for the camera device, which is not rebuilt.
package camera

import app.dispatch.SwitchCallback
import com.amolg.flutterbarcodescanner.BarcodeCaptureActivity
import com.google.common.util.concurrent.ListenableFuture
import concurrent.Completer
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Starts its own initialisation on [cameraExecutor]; [initializeFuture] settles with its outcome. */
class CameraX(activity: BarcodeCaptureActivity, initError: Throwable? = null) {
    val cameraExecutor: Executor = Executors.newSingleThreadExecutor { Thread(it, "CameraX").apply { isDaemon = true } }
    val device = Device(initError)
    val initializeFuture: ListenableFuture<Any?>

    init {
        val completer = Completer()
        initializeFuture = completer.future
        SwitchCallback(3, this, activity).startTask(completer)
    }

    /** Plain stand-in for the camera device (not rebuilt): initialising fails with [initError] when one is given. */
    class Device(private val initError: Throwable?) {
        var initialized = false

        fun initialize() {
            initError?.let { throw it }
            initialized = true
        }
    }
}
