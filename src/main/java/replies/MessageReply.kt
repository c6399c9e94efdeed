/*
 * A single-method callback through which a handler sends its reply value, which may be null.
 */
package replies

fun interface MessageReply {
    fun send(reply: Any?)
}
