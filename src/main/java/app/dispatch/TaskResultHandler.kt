/*
 * Forwards a finished Google Play services Task to one of many consumers, with the integer kind,
 * fixed at construction, deciding both how payload is cast and how the outcome is reported. Most
 * kinds treat payload as a callback taking a Kotlin Result: on success they convert task.result,
 * and on failure they pass the task or its exception to a shared error helper (e1.c_2.f, za.a or
 * pe_2.a). Other kinds complete, cancel or close the payload whatever the task's outcome. Kinds 15
 * and 19 also put the result into a shared map before calling back. The caller must pair each kind
 * with a matching payload, because every branch casts payload with no prior check.
 */
package app.dispatch

import android.content.Intent
import android.net.Uri

import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import d0.e1_2

import i8.cb_2
import i8.pe_2
import i8.za

import java.util.UUID
import java.util.concurrent.ScheduledFuture

/**
 * Completion listener that forwards a finished task to the handler selected by [kind].
 */
class TaskResultHandler(val payload: Any?, val kind: Int) : OnCompleteListener<Any?> {

    /**
     * Ignores owner and stores result as the payload with kind 22, so onComplete takes the branch
     * that answers through ye.l's a and c methods.
     */
    constructor(owner: lf.f_2, result: ye.l) : this(result, 22)

    /**
     * Runs the one branch for kind; kinds 0, 1, 2 and 21 act on payload without looking at whether
     * the task succeeded.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            0 -> {
                IntentWork.complete(payload as Intent)
            }
            1 -> {
                (payload as PendingTask).source.trySetResult(null)
            }
            // cancel(false) lets a run that has already started finish, and only stops one that is
            // still pending.
            2 -> {
                (payload as ScheduledFuture<*>).cancel(false)
            }
            3 -> {
                val cb = payload as (Result<List<Any?>>) -> Unit
                if (task.isSuccessful()) {
                    // The successful result is read as sa.k and its field a supplies the list.
                    val methods = (task.result as sa.k).a
                    // A null list yields an empty list instead of a copy.
                    cb(Result.success(if (methods != null) methods.toList() else emptyList()))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            4 -> {
                val cb = payload as (Result<ff.t_2>) -> Unit
                if (task.isSuccessful()) {
                    val opt = task.result as sa.q0_2
                    // Operation numbers of the action code result mapped to the operation enum
                    val operation = when (opt.a) {
                        0 -> ff.a_2.PASSWORD_RESET
                        1 -> ff.a_2.VERIFY_EMAIL
                        2 -> ff.a_2.RECOVER_EMAIL
                        4 -> ff.a_2.EMAIL_SIGN_IN
                        5 -> ff.a_2.VERIFY_AND_CHANGE_EMAIL
                        6 -> ff.a_2.REVERT_SECOND_FACTOR_ADDITION
                        else -> ff.a_2.UNKNOWN
                    }
                    val info = opt.b
                    // For example, opt.a = 0 with a non-null info gives ff.u_2(info.i(), 2), while
                    // opt.a = 0 with a null info, or opt.a = 4, falls through to ff.u_2(null, 3).
                    val data =
                        if (info != null && (opt.a == 1 || opt.a == 0)) {
                            ff.u_2(
                                info.i(),
                                2
                            )
                        } else if (opt.a == 5 || opt.a == 2) {
                            // Codes 5 and 2 read their two values from info after casting it to
                            // sa.n0_2.
                            val emailInfo = info as sa.n0_2
                            ff.u_2(
                                emailInfo.a as String?,
                                emailInfo.b
                            )
                        } else {
                            ff.u_2(null, 3)
                        }
                    cb(Result.success(ff.t_2(operation, data)))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            5 -> {
                val cb = payload as (Result<String>) -> Unit
                if (task.isSuccessful()) {
                    // A null code is passed on as an empty string, so the callback never receives
                    // null.
                    val code = task.result as String?
                    cb(Result.success(code ?: ""))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            6 -> {
                val cb = payload as (Result<ff.g0_2>) -> Unit
                if (task.isSuccessful) {
                    // Kinds 6, 7, 8, 10, 13 and 16 all convert a successful sa.r0_2 through cb_2.d
                    // into the same ff.g0_2 reply, and differ only in how a failure is reported.
                    cb(Result.success(cb_2.d(task.result as sa.r0_2)))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            7 -> {
                val cb = payload as (Result<ff.g0_2>) -> Unit
                if (task.isSuccessful) {
                    cb(Result.success(cb_2.d(task.result as sa.r0_2)))
                } else {
                    val e = task.exception
                    if (e != null) {
                        val msg = e.message
                        // A failure whose message contains this text is reported as
                        // NO_SUCH_PROVIDER; every other failure, including one with no exception,
                        // goes to za.a(e).
                        if (msg != null && msg.contains("User was not linked to an account with the given provider.")) {
                            cb(
                                Result.failure(
                                    ff.k(
                                        "NO_SUCH_PROVIDER",
                                        "User was not linked to an account with the given provider.",
                                        null
                                    )
                                )
                            )
                            // Returning here keeps the generic za.a failure below from firing too,
                            // so the callback runs exactly once.
                            return
                        }
                    }
                    cb(Result.failure(za.a(e)))
                }
            }
            8 -> {
                val cb = payload as (Result<ff.g0_2>) -> Unit
                if (task.isSuccessful) {
                    cb(Result.success(cb_2.d(task.result as sa.r0_2)))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            9 -> {
                val cb = payload as (Result<Unit>) -> Unit
                if (task.isSuccessful()) {
                    // Kinds 9, 11, 12, 14, 17 and 18 report only success or failure, without
                    // carrying a value.
                    cb(Result.success(Unit))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            10 -> {
                val cb = payload as (Result<ff.g0_2>) -> Unit
                if (task.isSuccessful) {
                    cb(Result.success(cb_2.d(task.result as sa.r0_2)))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            11 -> {
                val cb = payload as (Result<Unit>) -> Unit
                if (task.isSuccessful()) {
                    cb(Result.success(Unit))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            12 -> {
                val cb = payload as (Result<Unit>) -> Unit
                if (task.isSuccessful()) {
                    cb(Result.success(Unit))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            13 -> {
                val cb = payload as (Result<ff.g0_2>) -> Unit
                if (task.isSuccessful) {
                    cb(Result.success(cb_2.d(task.result as sa.r0_2)))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            14 -> {
                val cb = payload as (Result<Unit>) -> Unit
                if (task.isSuccessful()) {
                    cb(Result.success(Unit))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            15 -> {
                val cb = payload as (Result<ff.c0_2>) -> Unit
                if (task.isSuccessful()) {
                    val session = task.result as sa.j_2?
                    val uuid = UUID.randomUUID().toString()
                    ff.q_2.d.put(uuid, session)
                    cb(Result.success(ff.c0_2(uuid)))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            16 -> {
                val cb = payload as (Result<ff.g0_2>) -> Unit
                if (task.isSuccessful) {
                    cb(Result.success(cb_2.d(task.result as sa.r0_2)))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            17 -> {
                val cb = payload as (Result<Unit>) -> Unit
                if (task.isSuccessful()) {
                    cb(Result.success(Unit))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            18 -> {
                val cb = payload as (Result<Unit>) -> Unit
                if (task.isSuccessful()) {
                    cb(Result.success(Unit))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            19 -> {
                val cb = payload as (Result<ff.f0_2>) -> Unit
                if (task.isSuccessful) {
                    val secret = task.result as sa.e0_2
                    // The secret is stored in ff.r_2.b under its field a before the callback runs,
                    // so a caller reacting to success can already find it there.
                    ff.r_2.b.put(secret.a, secret)
                    val additionalUserInfo = secret.d
                    val credential = secret.c
                    val sharedSecretKey = secret.a
                    val user = secret.b
                    val sign = secret.e
                    // Arguments are passed in the order d, c, e, b, a, not in field order, so they
                    // must stay aligned with ff.f0_2's parameters.
                    cb(Result.success(ff.f0_2(additionalUserInfo, credential, sign, user, sharedSecretKey)))
                } else {
                    cb(e1.c_2.f(task))
                }
            }
            20 -> {
                val cb = payload as (Result<Any?>) -> Unit
                if (task.isSuccessful) {
                    cb(Result.success(task.result))
                } else {
                    // Unlike the other callback kinds, a failure is not routed through a helper,
                    // and a missing exception becomes a generic Exception.
                    cb(Result.failure(task.exception ?: Exception("Unknown error")))
                }
            }
            21 -> {
                (payload as e1_2).close()
            }
            22 -> {
                val result = payload as ye.l
                if (task.isSuccessful) {
                    result.a(task.result)
                } else {
                    val exception = task.exception
                    // The second argument is the raw exception message, which may be null, while
                    // the details map always carries a message; with no exception it reads "An
                    // unknown error has occurred." and code stays "unknown" in every case.
                    result.c(
                        "firebase_messaging", exception?.message, hashMapOf<String, Any?>(
                            "code" to "unknown", "message" to (if (exception != null) exception.message
                                else "An unknown error has occurred.")
                        )
                    )
                }
            }
            23 -> {
                val result = payload as (Result<Unit>) -> Unit
                if (task.isSuccessful) {
                    result.invoke(Result.success(Unit))
                } else {
                    // Kinds 23 to 25 convert failures through pe_2.a and differ only in the
                    // success value.
                    result.invoke(Result.failure(pe_2.a(task.exception)))
                }
            }
            24 -> {
                val result = payload as (Result<String>) -> Unit
                if (task.isSuccessful) {
                    // The successful result must be a Uri, and it is reported as its string form.
                    result.invoke(Result.success((task.result as Uri).toString()))
                } else {
                    result.invoke(Result.failure(pe_2.a(task.exception)))
                }
            }
            25 -> {
                val result = payload as (Result<Any?>) -> Unit
                if (task.isSuccessful) {
                    result.invoke(Result.success(task.result))
                } else {
                    result.invoke(Result.failure(pe_2.a(task.exception)))
                }
            }
            else -> {
                // Any kind not listed above, including negative values, is handled as a location
                // settings check, with payload cast to oh.b_2.
                val result = (payload as oh.b_2).a
                if (!task.isSuccessful) {
                    // A failed task and a null response both report the same error built from
                    // l6.a_2.c(3) and l6.a_2.b(3).
                    result.c(l6.a_2.c(3), l6.a_2.b(3), null)
                } else {
                    val locationSettingsResponse = task.result as LocationSettingsResponse?
                    if (locationSettingsResponse != null) {
                        val locationSettingsStates = locationSettingsResponse.locationSettingsStates
                        // Missing settings states count as unusable, so a response with no states
                        // reports false.
                        val gpsUsable = locationSettingsStates != null && locationSettingsStates.isGpsUsable
                        val networkUsable = locationSettingsStates != null && locationSettingsStates.isNetworkLocationUsable
                        // One usable source is enough: GPS false with network true reports true.
                        result.a(gpsUsable || networkUsable)
                    } else {
                        result.c(l6.a_2.c(3), l6.a_2.b(3), null)
                    }
                }
            }
        }
    }
}
