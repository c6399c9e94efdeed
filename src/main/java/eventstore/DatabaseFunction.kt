package eventstore

/** A function run over an open database or cursor. */
fun interface DatabaseFunction {
    fun apply(input: Any?): Any?
}
