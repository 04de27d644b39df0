package app.calls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import app.plan.Plan
import app.share.ShareHandoff
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.ShareReceiverActivity
import kotlin.jvm.internal.Ref
import java.io.File

/**
 * ShareTask's share preview (its kind other than 0-2), moved here unchanged: no caller builds it
 * yet, and it names the share flow's Plan and ShareHandoff, which exist nowhere.
 */
class ShareTask2(
    val data: Any?,
    val input: Any?,
    val context: Context,
    val target: Any?,
    val holder: Any?,
) : Runnable {

    override fun run() {
                val bmp = data as Bitmap?
                val activity = context as ShareReceiverActivity
                val plan = input as Plan
                val url = target as String?
                val desc = holder as String?
                val bitmapRef = Ref.ObjectRef<Bitmap?>()
                bitmapRef.element = bmp
                val pendingSource = Ref.ObjectRef<String?>()
                pendingSource.element = activity.pendingSource
                // A PDF is rendered only when no bitmap was passed in.
                if (bitmapRef.element == null) {
                    val content = plan.pdf?.content
                    if (content != null) {
                        // Render the first page of the shared PDF as a preview
                        val file = File(activity.cacheDir, "r5d_cv_" + System.nanoTime() + ".pdf")
                        val rendered: Bitmap? = try {
                            file.writeBytes(content)
                            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                                PdfRenderer(descriptor).use { renderer ->
                                    if (renderer.pageCount < 1) {
                                        null
                                    } else {
                                        renderer.openPage(0).use { page ->
                                            val scale = 1400f / page.width.coerceAtLeast(1)
                                            val height = (page.height * scale).toInt().coerceIn(1, 2400)
                                            val width = if (page.height * scale > 2400f) {
                                                (2400f / (page.height * scale) * page.width * scale).toInt().coerceAtLeast(1)
                                            } else {
                                                1400
                                            }
                                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                            // -1 is opaque white, laid down before the page is
                                            // drawn on top.
                                            Canvas(bitmap).drawColor(-1)
                                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                            bitmap
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            null
                        } catch (e: OutOfMemoryError) {
                            null
                        } finally {
                            runCatching { file.delete() }
                        }
                        bitmapRef.element = rendered
                        if (rendered != null) {
                            // An existing pending source wins; "applicant" is set only for
                            // applicant plans and only when rendering worked.
                            pendingSource.element = activity.pendingSource ?: if (plan.isApplicant) "applicant" else null
                        }
                    }
                }
                // Wait up to about three seconds for the overlay service
                var attempts = 0
                // Sleeps on the calling thread for at most 30 x 100 ms; the handoff is posted even
                // if the service is still missing.
                while (OverlayService.instance == null && attempts < 30) {
                    Thread.sleep(100L)
                    attempts++
                }
                val handler = Handler(Looper.getMainLooper())
                // The handoff gets both the bitmap passed in and the ref, which may hold a
                // rendered page.
                handler.post(ShareHandoff(bmp, bitmapRef, plan, url, desc, pendingSource, activity))
    }
}
