package transport

object Texts {
    fun appendNumber(n: Int, text: String) = text + n
}
