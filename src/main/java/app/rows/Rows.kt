package app.rows

import android.app.Dialog

/** A form row of [field] on record [recordId]. */
class FieldRow(val recordId: Int, val field: String)

class PresetRow(val recordId: Int)

/** A stage filter row: the stage keys picked, shown again on [refresh]. */
class StageFilterRow(val onRefresh: (Set<String>) -> Unit) {
    val selected = LinkedHashSet<String>()

    fun refresh() = onRefresh(selected)
}

/** The template pick dialog. */
class TemplateDialog(val dialog: Dialog) {
    fun dismiss() = dialog.dismiss()
}
