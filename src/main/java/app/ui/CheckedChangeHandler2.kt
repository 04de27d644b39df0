package app.ui

import android.view.View
import android.widget.CompoundButton
import app.ui3.ToggleSectionView

/**
 * CheckedChangeHandler's types that nothing builds (0 LookupState, 3 GoogleSyncHolder, 4 RecordPicker:
 * names that exist nowhere yet), moved here as they were.
 */
class CheckedChangeHandler2(val type: Int, val target: Any) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (type) {
            // Types 0 and 2 ignore isChecked and only refresh or reset the target.
            0 -> {
                val lookup = target as LookupState
                lookup.refresh()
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
            else -> throw IllegalArgumentException("type $type")
        }
    }
}
