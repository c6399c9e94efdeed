package camera

import concurrent.Completer
import java.util.concurrent.Executor

/** Holds a capture session's configuration; an update staged in [pendingUpdate] takes effect on [executor]. */
class SessionConfigurator(val executor: Executor) {
    @Volatile
    var pendingUpdate: Any? = null

    @Volatile
    var sessionConfig: Any? = null

    /** Makes the pending update, if any, the session's configuration and returns that configuration. */
    fun applyPendingUpdate(): Any? {
        pendingUpdate?.let {
            sessionConfig = it
            pendingUpdate = null
        }
        return sessionConfig
    }
}

/** Applies the configurator's pending update and completes [completer] with the resulting configuration. */
class SessionTask(val kind: Int, private val configurator: SessionConfigurator, private val completer: Completer) :
    Runnable {
    override fun run() {
        completer.set(configurator.applyPendingUpdate())
    }
}

fun interface ResultSink {
    fun deliver(o: Any?)
}
