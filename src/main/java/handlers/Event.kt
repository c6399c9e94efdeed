package handlers

/** An event handed from one handler to the next. */
class Event(val name: String, val data: Any?)

fun interface EventHandler {
    fun forwardTo(event: Event)
}
