package preview

import cameraimpl.CameraControl
import concurrent.Completer

/** Completes [completer] with the first capture result and then stops listening. */
class CaptureResultWaiter(private val completer: Completer, private val control: CameraControl) :
    CameraControl.CaptureCallback {
    override fun onCaptureCompleted(result: Any?) {
        completer.set(result)
        control.removeCaptureCallback(this)
    }
}
