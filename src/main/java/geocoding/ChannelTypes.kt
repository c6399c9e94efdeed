package geocoding

class GeographicBounds(north: Double, south: Double, east: Double, west: Double) {
    val lowerLeftLatitude = south
    val lowerLeftLongitude = west
    val upperRightLatitude = north
    val upperRightLongitude = east
}

class ChannelException(val code: String, override val message: String?, val details: Any?) :
    RuntimeException(message)

/** A host call waiting for the other side's reply. */
class PendingReply(val callback: (Result<Any?>) -> Unit)

object ApiCallbacks {
    /** Completes the pending [callback] of a call on the channel class [name]. */
    fun complete(name: String, callback: (Result<Any?>) -> Unit, result: Result<Any?>) {
        callback(result)
    }
}
