package camera

import com.amolg.flutterbarcodescanner.BarcodeCaptureActivity
import concurrent.Completer
import java.util.concurrent.Executor

/** Runs on the camera executor: initialises the camera and settles [completer] with the outcome. */
class CameraInitRunnable(
    private val cameraX: CameraX,
    activity: BarcodeCaptureActivity,
    executor: Executor,
    attempt: Int,
    private val completer: Completer,
    startTime: Long
) : Runnable {
    override fun run() {
        try {
            cameraX.device.initialize()
            completer.set(null)
        } catch (e: Throwable) {
            completer.setException(e)
        }
    }
}
