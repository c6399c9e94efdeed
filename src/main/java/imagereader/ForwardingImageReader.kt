package imagereader

import app.dispatch.SwitchCallback
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderProxy

/** Forwards to [reader]; its listeners are handed this reader instead of the wrapped one. */
class ForwardingImageReader(private val reader: ImageReaderProxy) : ImageReaderProxy {
    override fun setOnImageAvailableListener(listener: ImageAvailableListener) {
        reader.setOnImageAvailableListener(SwitchCallback(0, this, listener))
    }
}
