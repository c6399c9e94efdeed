/*
 * Two generic single-method interfaces: one maps an input to an output, the other supplies a
 * value.
 */
package util

fun interface Transform {
    fun apply(input: Any?): Any?
}

fun interface Supplier {
    fun get(): Any?
}
