package processing

import glutil.GlRenderer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/** A surface processor whose renderer works on one GL thread that the processor owns. */
abstract class GlProcessor {
    val glRenderer = GlRenderer()
    private val glExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "GL Thread").apply { isDaemon = true } }

    @Volatile
    private var released = false

    /** Runs [task] on the GL thread, or [onFailure] instead once the processor is released. */
    fun executeSafely(task: Runnable, onFailure: Runnable) {
        try {
            glExecutor.execute { if (released) onFailure.run() else task.run() }
        } catch (e: RejectedExecutionException) {
            onFailure.run()
        }
    }

    fun release() {
        released = true
        glExecutor.shutdown()
    }
}

class DefaultSurfaceProcessor : GlProcessor()
