// Small stand-in for outside code (androidx.lifecycle.d0_2): an observer that is handed each new value.
package androidx.lifecycle

fun interface d0_2 {
    fun h(o: Any?)
}
