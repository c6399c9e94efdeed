package collections

import java.util.TreeMap

/** An unchangeable map ordered by key. */
class PersistentSortedMap(entries: Map<out Any?, Any?>) {
    private val map = TreeMap<Any?, Any?>(entries)

    fun get(key: Any?): Any? = map[key]
}
