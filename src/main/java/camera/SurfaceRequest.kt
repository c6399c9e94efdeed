package camera

import android.view.Surface
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer

class DynamicRange(val hdr: Boolean, val bitDepth: Int) {
    fun is10BitHdr(): Boolean = hdr && bitDepth == 10
}

class TransformationInfo(val hasCameraTransform: Boolean)

fun interface TransformationInfoListener {
    fun onMetadataUpdate(transformationInfo: TransformationInfo)
}

/** Asks for a surface to draw a stream of [dynamicRange] into; it takes the first surface it is given. */
class SurfaceRequest(val dynamicRange: DynamicRange) {
    private val surface = AtomicReference<Surface?>()

    /** Hands [consumer] SURFACE_TAKEN on [executor], or ALREADY_PROVIDED when the request already has a surface. */
    fun provideSurface(surface: Surface, executor: Executor, consumer: Consumer<Result>) {
        val result = if (this.surface.compareAndSet(null, surface)) Result.SURFACE_TAKEN else Result.ALREADY_PROVIDED
        executor.execute { consumer.accept(result) }
    }

    enum class Result { SURFACE_TAKEN, ALREADY_PROVIDED }
}
