// Small stand-in for outside code (androidx.fragment.app.p_2): a function object.
package androidx.fragment.app

import camera.CameraX

class p_2(val arg: Any?, val type: Int) {
    /** Type 4: CameraX's initialise future; other types apply [arg] to [o]. */
    @Suppress("UNCHECKED_CAST")
    fun invoke(o: Any?): Any? = when (type) {
        4 -> (arg as CameraX).initializeFuture
        else -> (arg as (Any?) -> Any?)(o)
    }
}
