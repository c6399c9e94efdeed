/*
 * Pairs a library name with its version string; equality and hashing use both values.
 */
package platforminfo

data class LibraryVersion(val name: String, val version: String)
