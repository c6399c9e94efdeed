package ye

/** A channel result: [a] on success, [c] on error. */
interface l {
    fun a(value: Any?)

    fun c(code: String, message: String?, details: Any?)
}
