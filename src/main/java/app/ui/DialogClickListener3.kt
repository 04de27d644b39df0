package app.ui

import android.content.DialogInterface
import app.form.FieldSpec

/**
 * DialogClickListener's kind 0 (the field picker: the first entry passes "me", any other opens the
 * full picker), moved here unchanged: nothing builds that kind, and ValueReceiver and
 * FieldPickerPage exist nowhere.
 */
internal class DialogClickListener3(private val first: Any?, private val page: Page, private val second: Any?, private val third: Any?, private val kind: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val receiver = first as ValueReceiver
                val screen = page as FieldPickerPage
                val field = second as FieldSpec
                val model = third as String
                // The first entry passes "me"; any other opens the full picker.
                if (which == 0) {
                    receiver.accept("me")
                } else {
                    screen.openPicker(field, model, receiver)
                }
            }
        }
    }
}
