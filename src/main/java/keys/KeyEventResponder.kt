package keys

/** Told whether the framework handled a key event. */
fun interface KeyEventResponder {
    fun onHandled(handled: Boolean)
}
