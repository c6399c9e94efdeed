package app.dispatch

import com.google.android.gms.tasks.TaskCompletionSource

class v0_2 {
    val b = TaskCompletionSource<Any?>()
}
