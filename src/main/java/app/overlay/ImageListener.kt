/*
 * Turns the newest frame from an ImageReader into an ARGB_8888 bitmap without row padding, then
 * hands either that bitmap or an error message to a CaptureJob.
 */
package app.overlay

import android.graphics.Bitmap
import android.media.Image
import android.media.ImageReader

class ImageListener(val job: CaptureJob) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        val image = reader.acquireLatestImage() ?: return
        try {
            val plane = image.planes[0]
            // Rows can be longer than the visible width: for example, width 1080 with pixelStride
            // 4 and rowStride 4352 gives pad 32, so the temporary bitmap is 8 pixels wider to
            // match the buffer.
            val pad = plane.rowStride - plane.pixelStride * image.width
            val bitmap = Bitmap.createBitmap(
                image.width + pad / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888
            )
            bitmap.copyPixelsFromBuffer(plane.buffer)
            val cropped = if (pad > 0) Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height)
                .also { bitmap.recycle() } else bitmap
            job(cropped, null)
        } catch (e: Exception) {
            job(null, "Screenshot failed: ${e.message}")
        } finally {
            // Closing the image on every path releases it back to the reader.
            image.close()
        }
    }
}
