package diagnostics

object Assert {
    /** Throws IllegalStateException with the formatted message when [condition] is false. */
    fun hardAssert(format: String, condition: Boolean, vararg args: Any?) {
        if (!condition) throw IllegalStateException(String.format(format, *args))
    }
}
