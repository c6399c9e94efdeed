/*
 * Exercises camera start-up through futures: CameraX initialisation, a provider start task built
 * on it, and a capture-result waiter. Each test drives the code and then blocks on the resulting
 * future for at most five seconds, so a future that never completes fails by timeout instead of
 * hanging. Failure cases check that the exact exception given to CameraX at construction comes
 * back as the ExecutionException cause.
 */
package camera

import app.dispatch.SwitchCallback
import cameraimpl.CameraControl
import com.amolg.flutterbarcodescanner.BarcodeCaptureActivity
import com.google.android.gms.common.api.internal.w_2
import concurrent.Completer
import lifecycle.ProcessCameraProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preview.CaptureResultWaiter
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CameraStartTest {
    private val error = IllegalStateException("no camera")

    private fun Future<*>.await(): Any? = get(5, TimeUnit.SECONDS)

    /**
     * Returns null when the future succeeds and the unwrapped cause when it fails; a timeout still
     * propagates as TimeoutException.
     */
    private fun Future<*>.failure(): Throwable? =
        try {
            await()
            null
        } catch (e: ExecutionException) {
            e.cause
        }

    @Test
    fun cameraXInitialisesOnItsExecutorOrFailsWithTheInitError() {
        val cameraX = CameraX(BarcodeCaptureActivity())
        assertNull(cameraX.initializeFuture.await())
        assertTrue(cameraX.device.initialized)
        assertSame(error, CameraX(BarcodeCaptureActivity(), error).initializeFuture.failure())
    }

    @Test
    fun providerStartUpCompletesWithCameraXOrFailsWithIt() {
        val completer = Completer()
        // Case 25 returns the label asserted below, and its completer follows the CameraX outcome:
        // null on success, the construction error on failure.
        val label = SwitchCallback(25, ProcessCameraProvider(), CameraX(BarcodeCaptureActivity())).startTask(completer)
        assertEquals("ProcessCameraProvider-initializeCameraX", label)
        assertNull(completer.future.await())

        val failed = Completer()
        SwitchCallback(25, ProcessCameraProvider(), CameraX(BarcodeCaptureActivity(), error)).startTask(failed)
        assertSame(error, failed.future.failure())
    }

    @Test
    fun captureResultWaiterCompletesWithTheFirstReportedResult() {
        val control = CameraControl()
        val callbacks = ArrayList<Any?>()
        val completer = Completer()
        SwitchCallback(w_2(), control, callbacks).startTask(completer)
        assertTrue(callbacks.single() is CaptureResultWaiter)
        // The test expects the value "first" to survive the second report, so only the earliest
        // result completes the future.
        control.reportCaptureResult("first")
        control.reportCaptureResult("second")
        assertEquals("first", completer.future.await())
    }
}
