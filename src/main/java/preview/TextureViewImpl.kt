package preview

import camera.SurfaceRequest
import concurrent.Completer
import java.util.concurrent.atomic.AtomicReference

class TextureViewImpl(var surfaceRequest: SurfaceRequest)

/** [frameCompleter] holds the completer that the next drawn frame completes. */
class TextureViewPreview {
    val frameCompleter = AtomicReference<Completer?>()
}
