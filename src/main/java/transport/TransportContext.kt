/*
 * Names an event destination by backend name, priority and optional extras, built through Builder
 * with priority defaulting to Priority.DEFAULT. Equality and hashing compare extras by content, so
 * two contexts decoded from separate rows with equal bytes match as map keys and in list lookups.
 */
package transport

import datatransport.Priority
import java.util.Objects

/** Where events go: a backend, a priority and optional extras (compared by content). */
class TransportContext(val backendName: String, val priority: Priority, val extras: ByteArray?) {
    override fun equals(other: Any?) = other is TransportContext && backendName == other.backendName &&
        priority == other.priority && extras.contentEquals(other.extras)

    /**
     * contentHashCode keeps the hash consistent with contentEquals, so equal contexts hash alike.
     */
    override fun hashCode() = Objects.hash(backendName, priority, extras.contentHashCode())

    class Builder {
        private var backendName: String? = null
        var priority = Priority.DEFAULT
        var extras: ByteArray? = null

        fun setBackendName(name: String): Builder {
            backendName = name
            return this
        }

        // A builder whose setBackendName was never called fails here with IllegalStateException.
        fun build() = TransportContext(backendName ?: throw IllegalStateException("Missing backendName"), priority, extras)
    }

    companion object {
        fun builder() = Builder()
    }
}
