/*
 * A callback handed a file once it is ready.
 */
package filesync

import java.io.File

fun interface FileReadyListener {
    fun onFileReady(file: File)
}
