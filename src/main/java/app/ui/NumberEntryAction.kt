package app.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.synoria.capture.ui.NumberEntryActivity

/**
 * The number dialog's buttons: kind 0 pastes the clipboard's text into the field, kind 1 (Find)
 * saves the number, kind 2 picks a screenshot to read a number from (request 41, read back in
 * NumberEntryActivity.onActivityResult).
 */
class NumberEntryAction(val activity: NumberEntryActivity, val kind: Int) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(activity)
                if (!text.isNullOrEmpty()) {
                    activity.field.setText(text)
                    activity.field.setSelection(activity.field.text.length)
                }
            }
            1 -> activity.savePhoneNumber()
            else -> activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 41)
        }
    }
}
