/*
 * Hands shared content to the overlay service, then closes the share activity. If no bitmap was
 * given but planRef holds a value and the plan has a PDF, a toast first names the file being read.
 * The refs are read when run executes, so values set on them earlier are used.
 */
package app.ui

import android.graphics.Bitmap
import app.attachment.SharedContent as Plan
import app.attachment.fileName
import com.synoria.capture.assist.TextHelpers
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.ShareReceiverActivity
import kotlin.jvm.internal.Ref

class ShareTask(
    private val bitmap: Bitmap?,
    private val planRef: Ref.ObjectRef<Any?>,
    private val plan: Plan,
    private val pageTitle: String,
    private val source: String,
    private val textRef: Ref.ObjectRef<String?>,
    private val activity: ShareReceiverActivity,
) : Runnable {
    override fun run() {
        if (bitmap == null && planRef.element != null) {
            val pdf = plan.pdf
            val message = pdf?.let {
                TextHelpers.concatThreeBuilder("Read page 1 of ", pdf.fileName, " to fill the form. Check it, then Save.")
            }
            message?.let { activity.showToast(it) }
        }
        // With no overlay service instance nothing is shown, but the activity still finishes.
        OverlayService.instance?.showShared(pageTitle, planRef.element as Bitmap?, source, textRef.element as String?)
        activity.finish()
    }
}
