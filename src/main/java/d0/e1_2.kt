package d0

/** A handle whose [close] releases what it holds, once. */
class e1_2(private val release: Runnable) : AutoCloseable {
    private var closed = false

    override fun close() {
        if (!closed) {
            closed = true
            release.run()
        }
    }
}
