package app.dispatch

import android.content.Intent

/** Work pending on intents, finished by [b]. */
object t0_2 {
    private const val KEY = "app.dispatch.pending_id"
    private val pending = HashMap<Int, Runnable>()
    private var nextId = 1

    /** Marks [intent] with [finish], run when its work is done. */
    @Synchronized
    fun a(intent: Intent, finish: Runnable) {
        val id = nextId++
        intent.putExtra(KEY, id)
        pending[id] = finish
    }

    @Synchronized
    fun b(intent: Intent) {
        pending.remove(intent.getIntExtra(KEY, 0))?.run()
    }
}
