/*
 * Routes a three-argument callback to one of four actions, chosen by the kind fixed at
 * construction, and casts the owner and arguments to the types that branch expects. Kind 0 and
 * kind 2 only launch a coroutine on the owner's scope. Kind 1 takes the snapshot waiting for an
 * outbox entry and hands it to the UI thread. Any other kind builds an app shortcut from a name
 * and two ids and stores it.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import app.action.ActivityPanel
import app.action.SnapshotState
import app.activity.sanitizeText
import app.calls.UiTask
import app.capture.model.SaveSteps
import app.shortcut.ShortcutsPage
import app.shortcut2.RecordType
import app.shortcut2.Shortcut
import app.shortcut2.ShortcutIds
import app.shortcut2.ShortcutStore
import outbox.OutboxEntry
import app.capture.model.CapturePlan
import kotlinx.coroutines.launch

/**
 * Every kind other than 0, 1 and 2 takes the shortcut branch; if the owner or an argument has a
 * different runtime type than its branch expects, the cast throws ClassCastException.
 */
class ActionDispatcher2(private val kind: Int, private val owner: Any) : (Any, Any, Any) -> Unit {
    override fun invoke(first: Any, second: Any, third: Any) {
        when (kind) {
            0 -> {
                val c = owner as FormWidget
                val model = first as String
                val query = second as String
                // This function-type cast is unchecked, so a callback with other parameter types
                // fails only when SuspendAction3 calls it, not here.
                val done = third  as (List<Any?>) -> Unit
                c.scope.launch(
                    block = app.ui.SuspendAction3(c, done, model, query)
                )
            }
            1 -> {
                val c = owner as CaptureFormPanel
                val entry = first as OutboxEntry
                val plan = second as CapturePlan
                val summary = third as SaveSteps
                val panel: ActivityPanel = c.activityPanel
                val planId = entry.id
                // Removing the snapshot rather than reading it means a given entry id starts a
                // UiTask at most once; a second call with the same id finds null and does nothing.
                val snapshot = panel.pendingSnapshots.remove(planId) as SnapshotState?
                if (snapshot != null) {
                    // Posting to the main looper runs the UiTask on the UI thread, whichever
                    // thread delivered the callback.
                    Handler(Looper.getMainLooper()).post(
                        UiTask(
                            panel,
                            summary,
                            plan,
                            snapshot,
                            9
                        )
                    )
                }
                return
            }
            2 -> {
                val c = owner as LeadQueuePage
                val intValue = first as Int
                val intValue1 = second as Int
                val s = third as String
                val host = c.host
                // The two Int arguments reach CreateProgressUpdate in reversed order: second, then
                // first.
                host.scope.launch(
                    block = CreateProgressUpdate(c, intValue1, intValue, s)
                )
            }
            else -> {
                val c = owner as ShortcutsPage
                val name = first as String
                val intValue = second as Int
                val intValue1 = third as Int
                // The page navigates back before the shortcut is built or stored.
                c.host.back()
                val id = ShortcutIds.generator() as String
                val kindValue = RecordType.OPEN_APP
                val sanitized = sanitizeText(name)
                // If sanitizeText returns an empty string, the label becomes the fixed "Odoo app",
                // which is also the name used in the message below.
                val label = if (sanitized.length == 0) "Odoo app" else sanitized
                // The second argument becomes menuId and the third becomes actionId, while
                // entryId, model and pinned stay null.
                val shortcut =
                    app.shortcut2.Shortcut(
                        id,
                        kindValue,
                        label,
                        icon = "grid",
                        colour = "Blue",
                        entryId = null,
                        model = null,
                        pinned = null,
                        menuId = intValue,
                        actionId = intValue1
                    )
                val editor = c.editor
                // undoLastChange and the "Added" message run only when addShortcut returns true;
                // on false the user sees nothing.
                if (ShortcutStore.addShortcut(editor, shortcut)) {
                    c.undoLastChange()
                    c.showMessage("Added $label")
                }
            }
        }
    }
}
