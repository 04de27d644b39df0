/*
 * Routes a checkbox or switch change to one of several targets, chosen by the type code given at
 * construction. The code decides how target is cast and what the new checked state does to it. A
 * target of the wrong class for its code fails with a ClassCastException when the box is toggled.
 */
package app.ui

import android.view.View
import android.widget.CompoundButton
import app.ui3.ToggleSectionView
import app.ui.TaskPanel as GoogleSyncHolder

class CheckedChangeHandler(val type: Int, val target: Any) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Types 0 and 2 ignore the new state and only refresh or reset their target.
        when (type) {
            0 -> {
                val lookup = target as LookupState
                lookup.refresh()
            }
            1 -> {
                val page = target as PickChatsPage
                page.groupsIncluded = isChecked
            }
            2 -> {
                val field = target as CheckboxField
                field.reset()
            }
            3 -> {
                val holder = target as GoogleSyncHolder
                holder.owner.settings.editor.putBoolean("phone_copy_default", isChecked)
            }
            4 -> {
                val picker = target as RecordPicker
                picker.checked = isChecked
                picker.reset()
            }
            5 -> {
                val listener = target as (Boolean) -> Unit
                listener(isChecked)
            }
            else -> {
                val section = target as ToggleSectionView
                // Every other type drives a ToggleSectionView: the body first, then its listener,
                // then each mirror.
                section.body.visibility = if (isChecked) View.VISIBLE else View.GONE
                section.changeListener(isChecked)
                for (mirror in section.mirrors) {
                    mirror(isChecked)
                }
            }
        }
    }
}
