package app.calls

import android.view.View
import app.ui.StagePicker
import app.ui3.ToggleSectionView
import calendar.sync.FileListPanel
import overlay.ContextPanelView

/**
 * The kinds of [ClickHandler] that no caller builds, moved here unchanged so ClickHandler compiles
 * without the members they read (NoteComposer.canceled/cancelNoteDialog, ToggleSectionView's
 * switch, StagePicker.enabled, ContextPanelView.callbacks, FileListPanel.settings).
 */
class ClickHandler2(private val kind: Int, private val target: Any) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                val composer = target as NoteComposer
                // The canceled flag keeps a repeated tap from cancelling again.
                if (!composer.canceled) {
                    composer.cancelNoteDialog()
                }
            }

            1 -> {
                // Flips the section's switch.
                val s = target as ToggleSectionView
                s.getSwitch().setChecked(!s.getSwitch().isChecked)
            }

            11 -> {
                val k = target as StagePicker
                if (k.enabled) {
                    k.expanded = !k.expanded
                    k.render()
                }
            }
            14 -> {
                (target as ContextPanelView).callbacks.close()
            }

            else -> {
                (target as FileListPanel).settings.action.invoke()
            }
        }
    }
}
