package clientmetrics

/** Why events were dropped; [number] is the value stored in the reason column. */
enum class LogEventDropReason(val number: Int) {
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1),
    INVALID_PAYLOD(2)
}
