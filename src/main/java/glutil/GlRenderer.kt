// Plain stand-in for the GL renderer (not rebuilt): it keeps only the state the surface processors use.
package glutil

import camera.DynamicRange

class GlRenderer {
    var initialized = false
    var glThread: Thread? = null
    var externalTextureId = -1
    var currentInputFormat = InputFormat.UNKNOWN
    var textureBindings = 0

    fun init(dynamicRange: DynamicRange) {
        GlUtils.checkInitializedOrThrow(initialized, false)
        glThread = Thread.currentThread()
        externalTextureId = 1
        currentInputFormat = InputFormat.DEFAULT
        initialized = true
    }

    fun useTexture(id: Int) {
        externalTextureId = id
        textureBindings++
    }
}
