package actions

/** Runs in place of a task that a released processor no longer takes; kind 13 (renderer start) has nothing to undo. */
class FailureAction(val kind: Int) : Runnable {
    override fun run() {}
}
