package consumers

import camera.SurfaceRequest
import concurrent.Completer
import java.util.function.Consumer

/** Completes [completer] with a surface request's result. */
class CompleterConsumer(private val completer: Completer, val kind: Int) : Consumer<SurfaceRequest.Result> {
    override fun accept(result: SurfaceRequest.Result) {
        completer.set(result)
    }
}
