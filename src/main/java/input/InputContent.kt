/*
 * Gives callers the committed content's description, content URI, optional link URI and read
 * permission through one wrapper; unwrap hands back the platform object itself.
 */
package input

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

/** Content committed by the keyboard, wrapping Android's [InputContentInfo]. */
class InputContent(private val info: InputContentInfo) {
    fun requestPermission() = info.requestPermission()

    fun unwrap(): Any = info

    fun getDescription(): ClipDescription = info.description

    fun getContentUri(): Uri = info.contentUri

    fun getLinkUri(): Uri? = info.linkUri
}
