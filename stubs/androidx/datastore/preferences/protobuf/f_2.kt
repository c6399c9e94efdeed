// Small stand-in for a protobuf-lite text helper (outside code): hands on to the JDK's StringBuilder.
package androidx.datastore.preferences.protobuf

object f_2 {
    fun t(s: String) = StringBuilder(s)
}
