package lifecycle

/** Holds the lock that CameraX start-up chains are built under. */
class ProcessCameraProvider {
    val lock = Any()
}
