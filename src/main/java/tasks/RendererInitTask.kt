package tasks

import camera.DynamicRange
import concurrent.Completer
import processing.GlProcessor

/** On the GL thread: initialises the processor's renderer for [dynamicRange] and completes [completer], or fails it. */
class RendererInitTask(
    private val processor: GlProcessor,
    private val dynamicRange: DynamicRange,
    private val completer: Completer
) : Runnable {
    override fun run() {
        try {
            processor.glRenderer.init(dynamicRange)
            completer.set(null)
        } catch (e: RuntimeException) {
            completer.setException(e)
        }
    }
}
