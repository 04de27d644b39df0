package app.ui

import android.view.View
import app.ui3.LabeledEditField

/** Focus handlers selected by [kind]: an empty search field starts a search on focus; otherwise a field's label is updated. */
internal class FocusClearListener(
    private val kind: Int,
    private val target: Any,
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, has: Boolean) {
        when (kind) {
            0 -> {
                val me = target as TagSearchView
                // Fires only when focus is gained on an empty field; typed text leaves the results
                // alone.
                if (has && me.searchInput.text.length == 0) me.scheduleSearch("")
            }

            1 -> {
                val me = target as SearchFieldView
                if (has && me.input.text.length == 0) me.scheduleSearch("")
            }

            else -> (target as LabeledEditField).updateLabelState(true)
        }
    }
}
