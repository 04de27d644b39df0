/*
 * A long-press listener whose target and extra are cast by mode. In mode 0 they are a palette item
 * and its search page, and the press toggles a favourite. In any other mode they are a view and
 * the text to copy.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import app.menu.PaletteItem
import app.menu.RecordRef

/**
 * A long press: in mode 0, FAVOURITE a palette result that holds a record; otherwise copy a text
 * to the clipboard and say so.
 */
internal class LongClickHandler2(
    private val target: Any,
    private val mode: Int,
    private val extra: Any,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        when (mode) {
            0 -> {
                val item = target as PaletteItem
                val model = extra as SearchPage
                // A result with no record returns false, so the press is not consumed.
                if (item.target !is RecordRef) return false
                model.toggleFavourite(item)
                return true
            }
            else -> {
                val view = target as View
                val text = extra as String
                // A clipboard failure is swallowed, and the toast still shows.
                runCatching {
                    val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Odoo record", text))
                }
                Toast.makeText(view.context, "Copied $text", Toast.LENGTH_SHORT).show()
                return true
            }
        }
    }
}
