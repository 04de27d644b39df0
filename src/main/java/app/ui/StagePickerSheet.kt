package app.ui

import android.app.Dialog
import app.leads.LeadStore

/** The sheet that picks a lead's stage: the pick goes to [store], and [dismiss] closes the sheet ([dialog]). */
class StagePickerSheet(val store: LeadStore, private val dialog: Dialog) {
    fun dismiss() = dialog.dismiss()
}
