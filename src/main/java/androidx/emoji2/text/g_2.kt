package androidx.emoji2.text

import android.graphics.Bitmap
import app.media.MediaUtils

/**
 * A capture's screenshot encoder under its compiled name (BitmapTextCoroutine's recognizer): [b]
 * gives the bitmap as the upload JPEG that drafts and attachments store.
 */
class g_2 {
    fun b(bitmap: Bitmap): ByteArray = MediaUtils.toUploadJpeg(bitmap)
}
