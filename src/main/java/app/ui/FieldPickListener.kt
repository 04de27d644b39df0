package app.ui

import android.content.DialogInterface
import app.form.FieldSpec

/** "Which field?" of Add a default (kind 0): the picked field opens for its value. */
internal class FieldPickListener(
    val page: SettingsGroupPage,
    val kind: Int,
    val choices: List<FieldSpec>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        page.editField(choices[which])
    }
}
