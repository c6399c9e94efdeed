package synchronization

/** A write run as one unit. */
fun interface CriticalSection {
    fun delete(): Any?
}
