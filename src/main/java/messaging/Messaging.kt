/*
 * Declares a message handler that answers through a MessageReply, and a callback that receives a
 * reply.
 */
package messaging

import replies.MessageReply

fun interface MessageHandler {
    fun handleMessage(message: Any?, reply: MessageReply)
}

fun interface ReplyCallback {
    fun onReply(o: Any?)
}
