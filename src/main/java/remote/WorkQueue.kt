package remote

import transport.TransportContext

/** Upload schedule for transport contexts and a bounded image queue holding at most [capacity] images. */
class WorkQueue(val capacity: Int) {
    val scheduled = ArrayList<Pair<TransportContext, Int>>()
    val images = ArrayDeque<AutoCloseable>()

    /** Keeps (context, attempt); a context already pending is queued again only when forced. */
    @Synchronized
    fun schedule(context: TransportContext, attempt: Int, force: Boolean) {
        if (force || scheduled.none { it.first == context }) {
            scheduled.add(context to attempt)
        }
    }

    /** When full, drops and closes the oldest image before queueing [image]. */
    @Synchronized
    fun offer(image: AutoCloseable) {
        if (images.size >= capacity) {
            images.removeFirst().close()
        }
        images.addLast(image)
    }
}
