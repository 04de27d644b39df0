package app.util

import android.content.Context
import android.widget.TextView
import app.ui3.BottomSheetLayout

/** The preview sheet: [preview] shown in a sheet; a tap on it runs [action], closing it runs [onDismiss]. */
object PreviewDialog {
    @JvmStatic fun build(
        ctx: Context,
        preview: CharSequence,
        text: String,
        action: () -> Unit,
        onDismiss: () -> Unit,
        editable: Boolean
    ): BottomSheetLayout {
        val sheet = BottomSheetLayout(ctx)
        val body = TextView(ctx).apply {
            this.text = preview.ifEmpty { text }
            setTextIsSelectable(!editable)
            setOnClickListener { action() }
        }
        sheet.content.addView(body)
        sheet.onClose = onDismiss
        return sheet
    }
}
