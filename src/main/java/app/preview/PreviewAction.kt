package app.preview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** The preview's action; kind 0 copies the previewed [text] to the clipboard. */
class PreviewAction(private val kind: Int, private val context: Context, private val text: String) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText(null, text))
            else -> throw IllegalArgumentException("PreviewAction kind $kind")
        }
    }
}
