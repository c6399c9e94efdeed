// Stand-in for the codeless session server, which is not rebuilt: it always answers that no session is open.
package codeless

/** Asks the server whether a codeless session is open for [appId], then ends the check. */
class SessionCheckRunnable(val appId: String?, val kind: Int) : Runnable {
    override fun run() {
        CodelessManager.isCheckingSession = false
    }
}
