package app.media

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.util.Locale

object MediaUtils {

  // Decode a picked image no larger than maxSide, subsampling while streaming so a
  // large photo never materializes at full resolution in memory.
  fun decodeScaledJpeg(resolver: ContentResolver, uri: Uri, maxSide: Int): ByteArray? {
    // This pass reads only the dimensions and consumes the stream, so the image is opened a second
    // time below.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // outWidth stays non-positive when the data can't be decoded or the stream can't be opened.
    if (bounds.outWidth <= 0) return null
    var sample = 1
    // Doubles the sample while both halves still reach maxSide. For 4000x3000 with maxSide 1000,
    // sample is 2, which decodes 2000x1500.
    while (bounds.outWidth / (sample * 2) >= maxSide && bounds.outHeight / (sample * 2) >= maxSide) {
      sample *= 2
    }
    val bitmap = resolver.openInputStream(uri)?.use { input ->
      val opts = BitmapFactory.Options().apply { inSampleSize = sample }
      BitmapFactory.decodeStream(input, null, opts)
    } ?: return null
    // Power-of-two sampling only gets within 2x, so an exact scale follows. 2000x1500 becomes
    // 1000x750.
    return toJpegBytes(scaleBitmap(bitmap, maxSide))
  }

  // Downscale to at most 1920 px and re-encode as JPEG.
  @JvmStatic fun toUploadJpeg(bm: Bitmap): ByteArray {
    val scaled = scaleBitmap(bm, 1920)
    val baos = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 85, baos)
    val out = baos.toByteArray()
    // scaleBitmap returns the same instance when it is already small enough, so only a new copy is
    // recycled.
    if (scaled !== bm) scaled.recycle()
    return out
  }

  // Classify a mime/extension into the kind axis.
  fun classify(mime: String, name: String): FileCategory {
    val m = mime.lowercase(Locale.ROOT)
    val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return when {
      // The first match wins, so an image extension beats a generic application/ mime.
      m.startsWith("image/") || ext in listOf("jpg", "jpeg", "png", "webp", "gif", "heic") -> FileCategory.IMAGE
      m.startsWith("audio/") || ext in listOf("opus", "mp3", "m4a", "aac", "ogg", "amr", "wav") -> FileCategory.AUDIO
      m.startsWith("video/") || ext in listOf("mp4", "3gp", "mkv", "webm") -> FileCategory.VIDEO
      m == "application/pdf" || m.startsWith("application/") ||
        m.startsWith("text/") || ext in FileCategory.docExt -> FileCategory.DOCUMENT
      else -> FileCategory.OTHER
    }
  }

  // First-page JPEG thumbnail of a PDF, or null when there is no descriptor or no page.
  fun renderPdfPreview(resolver: ContentResolver, uri: Uri, maxSide: Int): ByteArray? =
    resolver.openFileDescriptor(uri, "r")?.use { pfd ->
      PdfRenderer(pfd).use { renderer ->
        if (renderer.pageCount == 0) return null
        renderer.openPage(0).use { page ->
          val scale = maxSide.toFloat() / kotlin.math.max(page.width, page.height)
          val bmp = Bitmap.createBitmap(
            (page.width * scale).toInt().coerceAtLeast(1),
            (page.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
          bmp.eraseColor(Color.WHITE) // transparent PDFs otherwise render on black
          page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
          return toJpegBytes(bmp)
        }
      }
    }

  // Cap the longest side to [limit] px, keeping aspect ratio.
  fun scaleBitmap(bm: Bitmap, limit: Int): Bitmap {
    val largest = kotlin.math.max(bm.width, bm.height)
    // Returns the caller's own bitmap unchanged here, not a copy.
    if (largest <= limit) return bm
    val ratio = limit.toFloat() / largest
    return Bitmap.createScaledBitmap(
      bm, (bm.width * ratio).toInt().coerceAtLeast(1),
      (bm.height * ratio).toInt().coerceAtLeast(1), true)
  }

  private fun toJpegBytes(bitmap: Bitmap): ByteArray {
    val baos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
    return baos.toByteArray()
  }
}
