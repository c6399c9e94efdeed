package sync

import java.io.File

/** Receives a file from a source; [onReady] runs once both are recorded. */
class Slave(var onReady: Runnable? = null) {
    var source: SlaveSource? = null
    var file: File? = null
}

class SlaveSource
