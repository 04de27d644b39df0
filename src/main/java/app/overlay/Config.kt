package app.overlay

import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.os.Handler
import android.os.Looper

/** Where a captured frame is delivered: the handler of the thread that asked. */
class Config(val handler: Handler) {
    /** The reader and the virtual display a frame is taken from, while a capture holds them. */
    var reader: ImageReader? = null
    var display: VirtualDisplay? = null
    val mainHandler = Handler(Looper.getMainLooper())
}
