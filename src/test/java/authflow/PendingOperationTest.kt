/*
 * Checks that SwitchCallback case 1 around a PendingOperation gives the shared call object and its
 * credential to the ResultProcessor carried by a successful task. It also checks that a failed
 * task makes then throw a RuntimeExecutionException whose cause is the task's own failure.
 */
package authflow

import app.dispatch.SwitchCallback
import com.google.android.gms.common.api.internal.w_2
import com.google.android.gms.tasks.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pending.PendingOperation

@RunWith(RobolectricTestRunner::class)
class PendingOperationTest {
    private val call = w_2()

    private fun then(token: String, task: Task<Any?>) = SwitchCallback(1, PendingOperation(Credential(token)), call).then(task)

    @Test
    fun processesCallWithCredential() {
        val processor = ResultProcessor { c, k -> "${c === call} ${k.token}" }
        for (token in listOf("ann", "bob")) {
            val task = then(token, Tasks.forResult(processor)) as Task<*>
            // For "ann" the completed result is "true ann": the identity check on the call passes
            // and the credential token is appended.
            assertEquals(listOf(true, "true $token"), listOf(task.isComplete, task.result))
        }
    }

    @Test
    fun failedTaskThrows() {
        val failure = IllegalStateException()
        val thrown = assertThrows(RuntimeExecutionException::class.java) { then("ann", Tasks.forException(failure)) }
        assertEquals(failure, thrown.cause)
    }
}
