/*
 * Checks renderer preconditions. It throws IllegalStateException when the initialized flag differs
 * from the expected value, or when the caller is not on the GL thread.
 */
package glutil

object GlUtils {
    fun checkInitializedOrThrow(initialized: Boolean, expected: Boolean) {
        check(initialized == expected) { if (expected) "OpenGlRenderer is not initialized" else "OpenGlRenderer is already initialized" }
    }

    fun checkGlThreadOrThrow(thread: Thread?) {
        check(thread === Thread.currentThread()) { "Method call must be called on the GL thread." }
    }
}

enum class InputFormat { UNKNOWN, DEFAULT, YUV }
