/*
 * Robolectric tests that drive TaskResultHandler through completed tasks, one handler kind at a
 * time, and check what reaches each kind of target. done attaches the handler to a
 * TaskCompletionSource, completes it with a value or an error, then idles the main looper; one
 * collects the single Result a callback-style handler receives; Recorder logs each ye.l success or
 * error call as a list for comparison.
 */
package app.dispatch

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskResultHandlerTest {
    private val boom = Exception("boom")

    private fun done(handler: TaskResultHandler, value: Any? = null, error: Exception? = null) {
        val source = TaskCompletionSource<Any?>()
        source.task.addOnCompleteListener(handler)
        if (error != null) source.setException(error) else source.setResult(value)
        // Completion listeners added without an executor run on the main thread, so the looper is
        // idled before assertions read their effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun one(kind: Int, value: Any? = null, error: Exception? = null): Result<Any?> {
        val got = mutableListOf<Result<Any?>>()
        done(TaskResultHandler({ r: Result<Any?> -> got += r }, kind), value, error)
        // single fails the test unless exactly one result was delivered.
        return got.single()
    }

    private class Recorder : ye.l {
        val calls = mutableListOf<List<Any?>>()
        override fun a(value: Any?) { calls += listOf(value) }
        override fun c(code: String, message: String?, details: Any?) { calls += listOf(code, message, details) }
    }

    @Test
    fun pendingWork() {
        // Each target is checked after success and after failure: the tracked intent work and the
        // kind-21 callback both finish, so finished reaches 2, the pending task succeeds and the
        // scheduled future is cancelled either way.
        for (e in listOf(null, boom)) {
            var finished = 0
            done(TaskResultHandler(Intent().also { IntentWork.track(it) { finished++ } }, 0), error = e)
            val v = PendingTask().also { done(TaskResultHandler(it, 1), error = e) }
            val pool = ScheduledThreadPoolExecutor(1)
            val future = pool.schedule({}, 1, TimeUnit.HOURS).also { done(TaskResultHandler(it, 2), error = e) }
            pool.shutdown()
            done(TaskResultHandler(d0.e1_2 { finished++ }, 21), error = e)
            assertEquals(2, finished)
            assertEquals(true, v.source.task.isSuccessful && future.isCancelled)
        }
    }

    @Test
    fun failures() {
        // Kinds 3 to 19 and 23 to 25 all turn a plain failure into ff.k with code unknown and the
        // original message.
        for (kind in (3..19) + (23..25)) {
            val e = one(kind, error = boom).exceptionOrNull() as ff.k
            assertEquals("unknown" to "boom", e.code to e.message)
        }
    }

    @Test
    fun methods() {
        assertEquals(listOf("pw"), one(3, sa.k(listOf("pw"))).getOrNull())
        // A null method list comes back as an empty list.
        assertEquals(emptyList<Any?>(), one(3, sa.k(null)).getOrNull())
    }

    @Test
    fun actionCodes() {
        // Operation 1 keeps only the email, operation 2 keeps both emails, and operation 3 maps to
        // UNKNOWN with no info.
        fun op(n: Int) = one(4, sa.q0_2(n, sa.n0_2("a", "b"))).getOrNull()
        assertEquals(ff.t_2(ff.a_2.VERIFY_EMAIL, ff.u_2("a", null)), op(1))
        assertEquals(ff.t_2(ff.a_2.RECOVER_EMAIL, ff.u_2("a", "b")), op(2))
        assertEquals(ff.t_2(ff.a_2.UNKNOWN, ff.u_2(null, null)), op(3))
    }

    @Test
    fun codes() {
        assertEquals("abc", one(5, "abc").getOrNull())
        // A successful task with a null value yields the empty string.
        assertEquals("", one(5).getOrNull())
    }

    @Test
    fun credentials() {
        // These kinds copy the sign-in result's user, additional info and credential into ff.g0_2
        // in the same order.
        for (kind in listOf(6, 7, 8, 10, 13, 16)) assertEquals(ff.g0_2("u", "i", "c"), one(kind, sa.r0_2("u", "i", "c")).getOrNull())
        // This exact message maps to code NO_SUCH_PROVIDER instead of unknown.
        val e = one(7, error = Exception("User was not linked to an account with the given provider."))
        assertEquals("NO_SUCH_PROVIDER", (e.exceptionOrNull() as ff.k).code)
    }

    @Test
    fun units() {
        for (kind in listOf(9, 11, 12, 14, 17, 18, 23)) assertEquals(Unit, one(kind).getOrNull())
    }

    @Test
    fun sessionsAndSecrets() {
        val session = sa.j_2()
        // Kind 15 stores the session in ff.q_2.d under the id it returns.
        assertEquals(session, ff.q_2.d[(one(15, session).getOrNull() as ff.c0_2).id])
        val secret = sa.e0_2("k", "u", "c", "i", "s")
        // Kind 19 builds ff.f0_2 from the secret's fields in the order d, c, e, b, a, and keeps
        // the secret in ff.r_2.b under its key.
        assertEquals(ff.f0_2("i", "c", "s", "u", "k"), one(19, secret).getOrNull())
        assertEquals(secret, ff.r_2.b["k"])
    }

    @Test
    fun resultsAndStorage() {
        assertEquals(7, one(20, 7).getOrNull())
        // Kind 20 delivers the original exception unchanged, unlike the ff.k wrapping of the other
        // kinds.
        assertEquals(boom, one(20, error = boom).exceptionOrNull())
        // Kind 24 delivers the Uri as its string form.
        assertEquals("content://x", one(24, Uri.parse("content://x")).getOrNull())
        assertEquals(7, one(25, 7).getOrNull())
    }

    @Test
    fun messaging() {
        val r = Recorder()
        // The messaging owner passes the value 1 straight to a; kind 22 reports a failure through
        // c with code firebase_messaging, the message, and a details map.
        done(TaskResultHandler(lf.f_2(), r), 1)
        done(TaskResultHandler(r, 22), error = boom)
        val details = mapOf("code" to "unknown", "message" to "boom")
        assertEquals(listOf(listOf(1), listOf("firebase_messaging", "boom", details)), r.calls)
    }

    @Test
    fun locationSettings() {
        val r = Recorder()
        fun states(gps: Boolean, network: Boolean) =
            LocationSettingsResponse(LocationSettingsResult(Status.RESULT_SUCCESS, LocationSettingsStates(gps, network, false, false, false, false)))
        // GPS or network enabled reports true, neither reports false, and a null response reports
        // location error 3, as a failed task does.
        for (v in listOf(states(true, false), states(false, true), states(false, false), null)) {
            done(TaskResultHandler(oh.b_2(r), 99), v)
        }
        done(TaskResultHandler(oh.b_2(r), 99), error = boom)
        val err = listOf(l6.a_2.c(3), l6.a_2.b(3), null)
        assertEquals(listOf(listOf(true), listOf(true), listOf(false), err, err), r.calls)
    }
}
