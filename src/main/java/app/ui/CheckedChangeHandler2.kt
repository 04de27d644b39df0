package app.ui

import android.view.View
import android.widget.CompoundButton
import app.ui3.ToggleSectionView

/**
 * CheckedChangeHandler's type 3, which nothing builds, moved here as it was: GoogleSyncHolder (an owner whose
 * settings carry an editor) exists nowhere. Types 0 and 4 are back in CheckedChangeHandler.
 */
class CheckedChangeHandler2(val type: Int, val target: Any) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (type) {
            // Types 0 and 2 ignore isChecked and only refresh or reset the target.
            3 -> {
                val holder = target as GoogleSyncHolder
                holder.owner.settings.editor.putBoolean("phone_copy_default", isChecked)
            }
            else -> throw IllegalArgumentException("type $type")
        }
    }
}
