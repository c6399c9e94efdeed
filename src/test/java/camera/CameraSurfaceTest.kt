/*
 * Covers surface handling in the camera pipeline: surface requests, GL renderer start-up and
 * format rebinding, surface provision from a texture view, listener wrapping in image readers,
 * frame waits, a zero-shutter-lag queue and small adapters. Asynchronous cases start a task with a
 * Completer and read its future with a five-second limit. GL work goes through executeSafely onto
 * the processor's GL thread, and anything thrown there is carried back through a Completer so the
 * test thread can assert on it.
 */
package camera

import actions.FailureAction
import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.fragment.app.p_2
import app.dispatch.SwitchCallback
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderProxy
import com.google.common.util.concurrent.Futures
import concurrent.Completer
import concurrent.Resolver
import dual.DualSurfaceProcessor
import geocoding.ChannelCallbackWrapper
import glutil.InputFormat
import imagereader.ForwardingImageReader
import imaging.ImageProxy
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preview.TextureViewImpl
import preview.TextureViewPreview
import processing.DefaultSurfaceProcessor
import processing.GlProcessor
import remote.WorkQueue
import state.StateSnapshot
import zsl.ZslCapture

@RunWith(RobolectricTestRunner::class)
class CameraSurfaceTest {
    private val hdr = DynamicRange(true, 10)

    private fun Completer.await(): Any? = future.get(5, TimeUnit.SECONDS)

    private fun Resolver.start() = Completer().also { startTask(it) }

    private fun Completer.failure() = runCatching { await() }.exceptionOrNull()?.cause

    /**
     * Returns null when block succeeds on the GL executor and its exception otherwise; the
     * FailureAction is what executeSafely calls when it refuses the work, as the released
     * processor below shows.
     */
    private fun GlProcessor.onGl(block: () -> Unit): Throwable? = Completer().also { c ->
        executeSafely({ try { block(); c.set(null) } catch (e: Throwable) { c.setException(e) } }, FailureAction(13))
    }.failure()

    @Test
    fun recreationParksCompleter() {
        val request = SurfaceRequest(hdr)
        val ref = AtomicReference<Any?>()
        val completer = Completer()
        // Case 5 returns a label holding the request's hash code and parks the completer in the
        // reference instead of completing it.
        assertEquals("SurfaceRequest-surface-recreation(${request.hashCode()})", SwitchCallback(5, request, ref).startTask(completer))
        assertSame(completer, ref.get())
    }

    @Test
    fun rendererStartsOnGlThreadNotAfterRelease() {
        val default = DefaultSurfaceProcessor()
        val dual = DualSurfaceProcessor()
        for ((processor, init) in listOf(default to SwitchCallback(default, hdr), dual to SwitchCallback(dual, hdr))) {
            assertEquals(null, init.start().await())
            assertEquals("GL Thread", processor.glRenderer.glThread?.name)
            // A second start fails with IllegalStateException, so a renderer initialises only
            // once.
            assertTrue(init.start().failure() is IllegalStateException)
        }
        val released = DefaultSurfaceProcessor().apply { release() }
        val completer = SwitchCallback(released, hdr).start()
        var failed = false
        released.executeSafely({}, { failed = true })
        assertTrue(failed)
        // After release, executeSafely runs only the failure handler, so the renderer never
        // initialises and the start completer stays pending.
        assertFalse(released.glRenderer.initialized || completer.future.isDone)
    }

    @Test
    fun formatRebindsOnChangeOnGlThreadOnly() {
        val processor = DefaultSurfaceProcessor()
        val renderer = processor.glRenderer
        val state = { renderer.currentInputFormat to renderer.textureBindings }
        val listener = SwitchCallback(0, processor, SurfaceRequest(hdr))
        val update = { camera: Boolean -> listener.onMetadataUpdate(TransformationInfo(camera)) }
        // Updates fail before the renderer is initialised, and they also fail off the GL thread
        // after initialisation.
        assertTrue(processor.onGl { update(true) } is IllegalStateException)
        processor.onGl { renderer.init(hdr) }
        assertTrue(runCatching { update(true) }.exceptionOrNull() is IllegalStateException)
        assertEquals(InputFormat.DEFAULT to 0, state())
        // Repeating the same update rebinds only once: camera input gives YUV with one binding,
        // and switching back gives DEFAULT with a second.
        processor.onGl { update(true); update(true) }
        assertEquals(InputFormat.YUV to 1, state())
        processor.onGl { update(false) }
        assertEquals(InputFormat.DEFAULT to 2, state())
    }

    @Test
    fun surfaceTakenOnceThenAlreadyProvided() {
        val view = TextureViewImpl(SurfaceRequest(hdr))
        val provide = { SwitchCallback(0, view, Surface(SurfaceTexture(0))).start().await() }
        assertEquals(SurfaceRequest.Result.SURFACE_TAKEN, provide())
        assertEquals(SurfaceRequest.Result.ALREADY_PROVIDED, provide())
    }

    @Test
    fun readersHandListenersTheWrapper() {
        var inner: ImageAvailableListener? = null
        val reader = ImageReaderProxy { inner = it }
        for (wrapper in listOf(SafeCloseImageReader(reader), ForwardingImageReader(reader))) {
            var seen: ImageReaderProxy? = null
            wrapper.setOnImageAvailableListener { seen = it }
            // Fire the inner listener as the reader would; each wrapper must report itself, not
            // the inner reader.
            inner!!.onChanged(reader)
            assertSame(wrapper, seen)
        }
    }

    @Test
    fun nextFrameParksCompleterElseSessionUpdates() {
        val preview = TextureViewPreview()
        val completer = Completer()
        // Case 15 on a preview parks the completer for a later frame; case 0 on a configurator
        // applies the pending update and completes with it.
        ChannelCallbackWrapper(preview, 15).waitForNextFrame(completer)
        assertSame(completer, preview.frameCompleter.get())
        val configurator = SessionConfigurator(Executors.newSingleThreadExecutor()).apply { pendingUpdate = "config" }
        assertEquals("config", Completer().also { ChannelCallbackWrapper(configurator, 0).waitForNextFrame(it) }.await())
        assertEquals("config", configurator.sessionConfig)
    }

    @Test
    fun zslQueuesLatestDroppingOldest() {
        val queue = WorkQueue(2)
        val listener = ChannelCallbackWrapper(ZslCapture(queue), 0)
        val closed = ArrayList<Int>()
        val images = List(3) { i -> ImageProxy { closed.add(i) } }
        // Null and throwing acquires queue nothing; with capacity 2 the third image evicts and
        // closes image 0.
        listener.onImageAvailable { null }
        listener.onImageAvailable { throw IllegalStateException("no image") }
        assertTrue(queue.images.isEmpty())
        images.forEach { image -> listener.onImageAvailable { image } }
        assertEquals(images.drop(1), queue.images.toList())
        assertEquals(listOf(0), closed)
    }

    @Test
    fun adaptersForwardToFunctionAndSink() {
        // The adapters hand their input to the wrapped function, so "x" returns through the
        // immediate future, "y" through the snapshot value, and the sink receives "z".
        assertEquals("x", ChannelCallbackWrapper(p_2({ o: Any? -> Futures.immediateFuture(o) }, 0), 0).apply("x")!!.get())
        assertEquals("y", ChannelCallbackWrapper(p_2({ o: Any? -> StateSnapshot(o) }, 0), 0).applyResult("y")!!.value)
        var delivered: Any? = null
        ChannelCallbackWrapper(ResultSink { delivered = it }, 0).onChanged("z")
        assertEquals("z", delivered)
    }
}
