/*
 * Serves as one click listener for several screens. kind selects a branch, and that branch casts
 * target and argument to the types it expects, so a mismatched pair throws ClassCastException on
 * the tap rather than at construction. The branches select a tab, run a swipe action, open a
 * record, toggle a screen choice, add or toggle files against a selection limit, or dismiss a
 * snackbar and run a listener.
 */
package app.ui3

import android.view.View
import app.action.QuietScreen
import app.activity2.LeadRow
import app.bubble.Listener
import app.bubble.SnackbarHost
import app.media.ChoiceOption
import app.media.FolderItem
import app.menu2.SwitchTask
import app.rules.RecentPerson
import app.ui.AppNavigator
import app.ui.Navigator
import calendar.sync.AttachmentsView
import calendar.sync.FileListPanel
import calendar.sync.HeaderItem

/**
 * kind values 0 to 6 have their own branches; every other value falls into the snackbar branch.
 */
class ClickHandler(
    val target: Any,
    val kind: Int,
    val argument: Any
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val strip = target as CategoryTabStrip
                val tab = argument as TabItemView
                strip.onSelect(tab.index)
            }
            1 -> {
                val swipeView = target as SwipeActionView
                val item = argument as ActionItem
                swipeView.close()
                item.action()
            }
            2 -> {
                val navigator = target as Navigator
                val person = argument as RecentPerson
                // The recent-person branch passes an empty string where the lead branch passes its
                // stage, and the label differs ("Record" versus "Lead").
                AppNavigator(navigator).openRecord(person.model, person.id, person.name, "", "Record", 0)
            }
            3 -> {
                val screen = target as QuietScreen
                val lead = argument as LeadRow
                AppNavigator(screen.host).openRecord(lead.model, lead.id, lead.partner, lead.stage, "Lead", 0)
            }
            4 -> {
                val attachments = target as AttachmentsView
                val option = argument as ChoiceOption
                // Tapping the option already selected clears it to null, and tapping another
                // replaces it. render() then redraws with the new value.
                attachments.selectedScreen = if (attachments.selectedScreen == option.optionId) null else option.optionId
                attachments.render()
            }
            5 -> {
                val panel = target as FileListPanel
                val header = argument as HeaderItem
                val state = panel.state
                val files = header.files
                val selection = state.stateFlow
                // selection.first yields the limit when invoked, and selection.second is the
                // selected map keyed by media id. LinkedHashMap keeps files in the order they were
                // added.
                val selected = selection.second as LinkedHashMap<String?, FolderItem>
                for (file in files as List<FolderItem>) {
                    val key = file.media.id
                    // Files already selected are skipped, so they are neither added twice nor
                    // counted again.
                    if (selected.containsKey(key)) continue
                    // Stop adding once the selection limit is reached
                    if (selected.size >= ((selection.first as SwitchTask).invoke() as Number).toInt()) break
                    selected.put(key, file)
                }
                state.cancelLoad()
            }
            6 -> {
                val panel = target as FileListPanel
                val file = argument as FolderItem
                val state = panel.state
                val selection = state.stateFlow
                val selected = selection.second as LinkedHashMap<String?, FolderItem>
                val key = file.media.id
                // Removing first makes a tap on a selected file a deselect, and a deselect is
                // never subject to the limit.
                val removed = selected.remove(key)
                var accepted = true
                if (removed == null) {
                    // An unselected file is added only below the limit; otherwise it is rejected
                    // and the panel announces it to accessibility services.
                    if (selected.size >= ((selection.first as SwitchTask).invoke() as Number).toInt()) {
                        accepted = false
                    } else {
                        selected.put(key, file)
                    }
                }
                state.cancelLoad()
                if (!accepted) {
                    panel.announceForAccessibility("No more files can be added to this capture.")
                }
            }
            else -> {
                val controller = target as SnackbarHost
                val listener = argument as Listener
                controller.dismiss()
                listener.run()
            }
        }
    }
}
