package support

import model.ResourcePath

/**
 * Encodes a path so that comparing encodings as strings (as SQL does) orders paths segment by
 * segment: each segment ends with \u0001\u0001 and a \u0001 inside it becomes \u0001\u0010.
 */
object PathEncoder {
    private const val END = "\u0001\u0001"

    fun encode(path: ResourcePath) = path.segments.joinToString("") { it.replace("\u0001", "\u0001\u0010") + END }

    fun decode(encoded: String) = ResourcePath(encoded.split(END).dropLast(1).map { it.replace("\u0001\u0010", "\u0001") })
}
