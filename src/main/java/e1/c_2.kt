package e1

import com.google.android.gms.tasks.Task

object c_2 {
    /** The failure of a failed [task], as a channel error. */
    fun f(task: Task<*>): Result<Nothing> = Result.failure(i8.za.a(task.exception))
}
