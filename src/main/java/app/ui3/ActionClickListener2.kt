/*
 * Routes a click to one of four host views chosen by kind, with position as the index of the
 * tapped item. The first three branches hand the index to a filter bar, a segmented control or a
 * tab strip. The file-list branch does more. It builds drafts from the panel's pending values in
 * the picker mode of the selected source, then clears those values and cancels loading. It then
 * shows a one-line summary and removes the picker. The second constructor only fixes kind to 3, so
 * its clicks always take that branch.
 */
package app.ui3

import android.view.View
import android.view.ViewGroup
import app.home.ScreenCallbacks
import app.media.PickKind
import app.media.KindedRef
import app.media.MediaSource
import app.media.buildDrafts
import calendar.sync.FileListPanel
import app.util.HapticFeedback

// Click handler shared by several hosts; kind picks the host: 0 filter bar, 1 segmented
// control, 2 tab strip, anything else the file list panel.
class ActionClickListener2 : View.OnClickListener {
    /**
     * Picks the branch in onClick: 0, 1 and 2 name a host type, and any other value, such as the 3
     * set by the second constructor, treats host as a FileListPanel.
     */
    val kind: Int
    val position: Int
    /**
     * Cast with as to the type that kind implies, so a mismatched host throws ClassCastException
     * when clicked, not when constructed.
     */
    val host: ViewGroup

    override fun onClick(view: View) {
        when (kind) {
            0 -> (host as SearchFilterBar).model(position)
            1 -> {
                val control = host as SegmentedControl
                // Rejects a tap on the segment already selected and any index outside items, so
                // the visuals, haptic and listener change only on a real change; with 2 items,
                // position 2 is ignored.
                if (position != control.selectedIndex && position >= 0 && position < control.items.size) {
                    control.selectedIndex = position
                    control.updateTextColors()
                    control.updateIndicator(true)
                    HapticFeedback.performTickHaptic(control) // tactile tick on segment change
                    // The listener is optional; with none set, the selection, colours, indicator
                    // and haptic still update.
                    control.listener?.invoke(position)
                }
            }
            2 -> (host as TabStrip).selectTab(position, true)
            else -> {
                val screen = host as FileListPanel
                // Zero or a negative position returns before any panel state is read or changed.
                if (position <= 0) return
                val controller = screen.controller
                val state = screen.state
                // The cast is unchecked, so a selection holding other element types fails only
                // when an element is read as KindedRef.
                @Suppress("UNCHECKED_CAST")
                val sel = state.selection() as List<KindedRef>
                // Open the picker in the mode of the source shortcut that is currently selected.
                val startMode = when (sel.getOrNull(state.selectedIndex)?.kind) {
                    // getOrNull turns an out-of-range selectedIndex into null, which falls through
                    // to FOLDER like any unlisted kind.
                    MediaSource.WHATSAPP -> PickKind.WHATSAPP
                    MediaSource.WHATSAPP_BUSINESS -> PickKind.WHATSAPP_BUSINESS
                    MediaSource.DOWNLOADS -> PickKind.DOWNLOADS
                    else -> PickKind.FOLDER
                }
                val basis = state.draft

                // toList copies the pending values before the map is cleared just below, so
                // clearing cannot change what buildDrafts received.
                buildDrafts(basis,
                    state.stateFlow.second.values.toList(),
                    startMode,
                    ScreenCallbacks(14,
                        state)).let { outcomes ->
                    state.stateFlow.second.clear()
                    // The pending values are cleared and loading is cancelled only after
                    // buildDrafts has returned.
                    state.cancelLoad()
                    // Report added files, files already in the capture, and the distinct
                    // reasons for files that were not added.
                    val added = outcomes.count { it.inCapture && !it.alreadyThere }
                    val duplicates = outcomes.count { it.alreadyThere }
                    // An outcome that is both alreadyThere and not inCapture counts as a duplicate
                    // and also adds its message to the reasons.
                    val reasons = outcomes.filter { !it.inCapture }.map { it.message }.distinct()
                    // Example: 2 added, 1 already there and two failures with the same message
                    // give "2 files added. 1 already there." followed by that message once.
                    val message = when {
                        added == 0 && reasons.isEmpty() && duplicates > 0 ->
                            "Already in this capture."
                        // Reached when nothing was added, nothing was a duplicate and there are no
                        // reasons, including an empty outcome list.
                        added == 0 && reasons.isEmpty() -> "Nothing was added."
                        else -> (
                            listOf(
                                when (added) {
                                    // The else branch can also run with 0 added when reasons
                                    // exist, and then the message starts with "0 files added."
                                    1 -> "1 file added."
                                    else -> "$added files added."
                                }
                            ) +
                                (if (duplicates > 0) listOf("$duplicates already there.") else emptyList()) +
                                reasons
                            ).joinToString(" ")
                    }
                    controller.showMessage(message)
                    // The summary is shown before the picker is removed through the controller's
                    // inner controller.
                    controller.controller.removePicker()
                }
            }
        }
    }

    constructor(host: ViewGroup, position: Int, kind: Int) {
        this.kind = kind
        this.host = host
        this.position = position
    }

    constructor(position: Int, host: FileListPanel) {
        this.kind = 3
        this.position = position
        this.host = host
    }
}
