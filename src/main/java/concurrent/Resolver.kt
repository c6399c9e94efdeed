package concurrent

/** Starts work that settles [completer]; returns a label for it. */
fun interface Resolver {
    fun startTask(completer: Completer): Any?
}
