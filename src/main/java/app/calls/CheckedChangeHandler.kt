package app.calls

import android.widget.CompoundButton
import app.menu.AppEntry
import app.ui.HelpScreen

/** One checked-change listener shared by several screens; [kind] selects what a toggle does with
 *  [target] and [item]. Kinds 3-6 and above (no caller builds them) stand in CheckedChangeHandler2. */
class CheckedChangeHandler(
    val target: Any,
    val kind: Int,
    val item: Any,
) : CompoundButton.OnCheckedChangeListener {

    /**
     * Each kind expects its own target and item types. A mismatched pair throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        when (kind) {
            2 -> {
                val editor = target as HelpScreen
                val entry = item as AppEntry
                // The app's launcher switch: saved as enabled[id], and the screen redraws.
                editor.updateLauncher { it.copy(enabled = it.enabled + (entry.id to checked)) }
            }
        }
    }
}
