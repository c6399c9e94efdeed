package editor

/** An editor's content receiver: returns the part of the content it does not keep, or null. */
fun interface ReceivingView {
    fun onReceiveContent(content: Any): Any?
}
