package app.ui

import android.app.Dialog

/** The dialog of one rule; [dismiss] closes it. */
class RuleDialog(private val dialog: Dialog) {
    fun dismiss() = dialog.dismiss()
}
