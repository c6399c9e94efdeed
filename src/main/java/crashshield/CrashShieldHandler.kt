package crashshield

import java.util.Collections

/** Keeps the classes and objects whose code threw, so callers skip that code from then on. */
object CrashShieldHandler {
    private val crashing = Collections.synchronizedSet(HashSet<Any>())

    fun isObjectCrashing(o: Any): Boolean = crashing.contains(o)

    fun handleThrowable(o: Any, e: Throwable) {
        crashing.add(o)
    }
}
