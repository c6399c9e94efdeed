/*
 * Defines the stored-event types: name-value metadata, a persisted event with its row id and
 * destination, and an event with a builder for adding metadata.
 */
package eventstore

import transport.TransportContext

class Metadata(val key: String, val value: String)

/** An event as stored: its row id, where it goes, and the event itself. */
class PersistedEvent(val id: Long, val transportContext: TransportContext, val event: EventInternal)

class EventInternal(val timestampMs: Long, val payload: ByteArray?, val metadata: Map<String, String>) {
    /**
     * Copies the metadata into a new mutable map, so additions made through the builder leave this
     * event unchanged.
     */
    fun toBuilder() = Builder(timestampMs, payload, metadata.toMutableMap())

    class Builder(val timestampMs: Long, val payload: ByteArray?, val metadata: MutableMap<String, String>) {
        fun addMetadata(key: String, value: String): Builder {
            metadata[key] = value
            return this
        }

        fun build() = EventInternal(timestampMs, payload, metadata)
    }
}
