/*
 * A dialog click listener with two behaviours picked by a private mode: mode 0 hands the draft
 * note to the activity's capture flow, while mode 1 queues it directly, shows the returned summary
 * and closes the activity. The button index passed to onClick is not read.
 */
package app.ui

import android.content.DialogInterface
import app.attachment.ChatHeaderParser
import app.attachment.DraftNote
import com.synoria.capture.ui.ShareReceiverActivity
import outbox.AppContainer

class ShareDialogListener private constructor(
    val mode: Int,
    val activity: ShareReceiverActivity,
    val item: DraftNote
) : DialogInterface.OnClickListener {

    /**
     * Activity first selects mode 0.
     */
    constructor(activity: ShareReceiverActivity, item: DraftNote) : this(0, activity, item)

    /**
     * Draft first selects mode 1; only the argument order tells the two constructors apart.
     */
    constructor(item: DraftNote, activity: ShareReceiverActivity) : this(1, activity, item)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> activity.startCaptureFlow(item)
            else -> {
                val queue = AppContainer.queue()
                // A blank title, including one made only of spaces, falls back to the name.
                val title = if (item.title.isBlank()) item.name else item.title
                val type = if (ChatHeaderParser.enquiryRule.matches(item.text)) "Enquiry" else ""
                activity.showResult(
                    queue.enqueue(
                        CaptureRequest(
                            item.name, item.phone, item.email, item.text, item.source,
                            title, item.company, item.isGroup, false, type
                        )
                    ).summary
                )
                activity.finish()
            }
        }
    }
}
