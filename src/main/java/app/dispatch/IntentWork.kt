package app.dispatch

import android.content.Intent

/** Work pending on intents, finished by [complete]. */
object IntentWork {
    private const val KEY = "app.dispatch.pending_id"
    private val pending = HashMap<Int, Runnable>()
    private var nextId = 1

    /** Marks [intent] with [finish], run when its work is done. */
    @Synchronized
    fun track(intent: Intent, finish: Runnable) {
        val id = nextId++
        intent.putExtra(KEY, id)
        pending[id] = finish
    }

    @Synchronized
    fun complete(intent: Intent) {
        pending.remove(intent.getIntExtra(KEY, 0))?.run()
    }
}
