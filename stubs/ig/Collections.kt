// Small stand-in for outside code: Kotlin's own collections, handed on to kotlin-stdlib.
package ig

object k {
    fun <T> k(items: Iterable<T>): List<T> = items.toList()
}

object s_2 {
    val a: List<Nothing> = emptyList()
}
