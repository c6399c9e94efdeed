package proto

/** A field value as the server sends it (null, boolean, number, string, list or map). */
data class Value(val value: Any?)

class Timestamp(val seconds: Long, val nanos: Int)
