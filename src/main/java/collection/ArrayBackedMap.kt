package collection

/** A small map kept in two parallel lists, for a handful of entries. */
class ArrayBackedMap {
    private val keys = ArrayList<Any?>()
    private val values = ArrayList<Any?>()

    operator fun get(key: Any?): Any? {
        val i = keys.indexOf(key)
        return if (i < 0) null else values[i]
    }

    fun put(key: Any?, value: Any?): Any? {
        val i = keys.indexOf(key)
        if (i >= 0) return values.set(i, value)
        keys.add(key)
        values.add(value)
        return null
    }

    fun remove(key: Any?): Any? {
        val i = keys.indexOf(key)
        if (i < 0) return null
        keys.removeAt(i)
        return values.removeAt(i)
    }
}
