package app.ui

import android.graphics.Bitmap
import app.media.MediaUtils

/** Encodes a capture's screenshot as the upload JPEG a capture session keeps. */
object ScreenshotEncoder {
    /** The JPEG of [bitmap]; null when it could not be encoded. */
    fun encode(bitmap: Bitmap): ByteArray? = runCatching { MediaUtils.toUploadJpeg(bitmap) }.getOrNull()
}
