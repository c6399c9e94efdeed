package camera

import app.dispatch.SwitchCallback
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderProxy

/** Wraps [reader] so that its listeners are handed this wrapper instead of the wrapped reader. */
class SafeCloseImageReader(private val reader: ImageReaderProxy) : ImageReaderProxy {
    override fun setOnImageAvailableListener(listener: ImageAvailableListener) {
        reader.setOnImageAvailableListener(SwitchCallback(4, this, listener))
    }
}
