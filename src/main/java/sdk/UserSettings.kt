package sdk

/** The user's SDK switches, held in memory: set through [Setting.stored], else their defaults. */
class UserSettings private constructor() {
    /** Nothing is persisted here, so there is nothing to load. */
    fun initializeIfNeeded() {}

    class Setting(private val defaultValue: Boolean) {
        @Volatile
        var stored: Boolean? = null

        fun getValue(): Boolean = stored ?: defaultValue
    }

    companion object {
        val INSTANCE = UserSettings()
        val codelessSetupEnabled = Setting(false)
    }
}
