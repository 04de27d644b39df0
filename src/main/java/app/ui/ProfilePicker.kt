package app.ui

import android.app.Dialog

/** The profile pick dialog. */
class ProfilePicker(val dialog: Dialog) {
    fun dismiss() = dialog.dismiss()
}
