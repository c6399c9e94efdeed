package content

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import editor.ReceivingView

interface ContentBuilder {
    fun setLinkUri(uri: Uri?)

    fun setExtras(extras: Bundle?)

    fun build(): Any
}

/** Content built below API 31, where Android has no ContentInfo. */
class LegacyContent(val clip: ClipData, val source: Int, val linkUri: Uri?, val extras: Bundle?)

class LegacyContentBuilder : ContentBuilder {
    var clip: ClipData? = null
    var source = 0
    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    override fun build(): Any = LegacyContent(clip!!, source, linkUri, extras)
}

/** Builds Android's [ContentInfo] (API 31+). */
class PlatformContentBuilder(clip: ClipData, source: Int) : ContentBuilder {
    private val builder = ContentInfo.Builder(clip, source)

    override fun setLinkUri(uri: Uri?) {
        builder.setLinkUri(uri)
    }

    override fun setExtras(extras: Bundle?) {
        builder.setExtras(extras)
    }

    override fun build(): Any = builder.build()
}

object ContentReceivers {
    /** Passes content to the view's receiver and returns the part it does not keep, or null. */
    fun performReceive(view: ReceivingView, content: Any): Any? = view.onReceiveContent(content)
}
