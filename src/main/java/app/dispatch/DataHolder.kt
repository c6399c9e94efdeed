package app.dispatch

/** A mutable record of up to three values and a label, filled in by its users. */
class DataHolder(val kind: Int, val flag: Boolean) {
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var label: String? = null
}
