// Small stand-in for Firebase's FirebaseCommonRegistrar: only the installer-name cleaning is rebuilt.
package com.google.firebase

object FirebaseCommonRegistrar {
    /** Makes a name safe for a version string: spaces and slashes become underscores. */
    fun safeValue(s: String): String = s.replace(' ', '_').replace('/', '_')
}
