package codeless

class CodelessManager private constructor() {
    companion object {
        val INSTANCE = CodelessManager()

        /** True from the moment a session check is queued until it has its answer. */
        @Volatile
        var isCheckingSession = false
    }
}
