/*
 * Looks up a location error number's code text and description in two parallel arrays, so each
 * index must name the same error in both.
 */
package l6

/** Location error numbers: [c] the code text, [b] the description. */
object a_2 {
    private val codes = arrayOf(
        "ACTIVITY_MISSING", "PERMISSION_DENIED", "PERMISSION_DEFINITIONS_NOT_FOUND", "LOCATION_SERVICES_DISABLED"
    )
    private val descriptions = arrayOf(
        "Activity is missing.",
        "User denied permissions to access the device's location.",
        "No location permissions are defined in the manifest.",
        "The location service on the device is disabled."
    )

    /**
     * A number outside 0..3 throws ArrayIndexOutOfBoundsException; number 3 is
     * LOCATION_SERVICES_DISABLED.
     */
    fun c(code: Int): String = codes[code]

    fun b(code: Int): String = descriptions[code]
}
