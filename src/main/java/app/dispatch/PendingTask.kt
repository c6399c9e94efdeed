package app.dispatch

import com.google.android.gms.tasks.TaskCompletionSource

/** A task that is settled when another task finishes. */
class PendingTask {
    val source = TaskCompletionSource<Any?>()
}
