/*
 * A minimal image reader whose listener is called with a reader.
 */
package cameraimpl

fun interface ImageReaderProxy {
    fun setOnImageAvailableListener(listener: ImageAvailableListener)
}

fun interface ImageAvailableListener {
    fun onChanged(imageReader: ImageReaderProxy)
}
