package app.dialogs

import app.widgets.PopupSheet

/** A sheet of texts to pick from: a pick dismisses the sheet, then hands the text to [onPick]. */
class TextPicker(val sheet: PopupSheet, val onPick: (String) -> Any?) {
    fun pick(text: String) {
        sheet.dismiss()
        onPick(text)
    }
}
