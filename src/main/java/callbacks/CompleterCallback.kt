package callbacks

import camera.CameraX
import com.google.common.util.concurrent.FutureCallback
import concurrent.Completer

/** Completes [completer] with null when the watched start-up succeeds, with its error when it fails. */
class CompleterCallback(
    kind: Int,
    private val completer: Completer,
    cameraX: CameraX,
    flag: Boolean
) : FutureCallback<Any?> {
    override fun onSuccess(result: Any?) {
        completer.set(null)
    }

    override fun onFailure(t: Throwable) {
        completer.setException(t)
    }
}
