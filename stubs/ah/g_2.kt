// Small stand-in for outside code: Kotlin's own text functions, handed on to kotlin-stdlib.
package ah

object g_2 {
    fun l(text: CharSequence, other: CharSequence, ignoreCase: Boolean): Boolean = text.contains(other, ignoreCase)
}
