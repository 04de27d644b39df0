package app.ui

import android.widget.EditText

/** What a paste does with the clipboard's text: kind 0 puts it into the box. */
class PasteCallback(private val kind: Int) : (EditText, String) -> Unit {
    override fun invoke(box: EditText, text: String) {
        when (kind) {
            0 -> box.setText(text)
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
