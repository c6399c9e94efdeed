package imaging

fun interface ImageListener {
    fun onImageAvailable(image: ImageSource)
}

fun interface ImageSource {
    /** The newest image, or null when there is none. */
    fun acquireLatestImage(): ImageProxy?
}

fun interface ImageProxy : AutoCloseable
