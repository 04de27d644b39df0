/*
 * Runs one click action of the workspace set-up screen, chosen by the integer given at
 * construction, and always returns Unit. Most branches either change the shared CaptureHub session
 * and then redraw the screen, or hand a new page to the screen's host navigator. Two branches send
 * an export of the current preset out as plain text, one through a share chooser and one through
 * the clipboard. Any index with no branch of its own opens an empty search page.
 */
package app.shortcut

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import app.settings2.CaptureHub
import app.ui.SearchPage
import app.settings2.ActionMapper
import app.shortcut2.WorkspaceState

/** The click actions of the setup screen, chosen by index. */
class ActionDispatcher(val screen: WorkspaceSetupView, val action: Int) : () -> Any {
    override fun invoke(): Any {
        when (action) {
            0 -> {
                val context = screen.hostContext
                // The write is wrapped in runCatching, so a failure to open or edit the
                // preferences does not stop the navigation that follows.
                runCatching {
                    context.getSharedPreferences("oqc_role_watch", Context.MODE_PRIVATE).edit()
                        .putBoolean("pending", false).apply()
                }
                screen.host.navigateTo(WorkspaceSetupView(false))
            }
            1 -> {
                CaptureHub.session.resetToDefault()
                screen.showMessage("Reset. You can undo this below.")
                // The redraw shows the state after the reset, together with the undo message set
                // just before.
                screen.render()
            }
            2 -> {
                val context = screen.hostContext
                // This clears the same flag as action 0, but the screen stays where it is and is
                // redrawn instead of navigating away.
                runCatching {
                    context.getSharedPreferences("oqc_role_watch", Context.MODE_PRIVATE).edit()
                        .putBoolean("pending", false).apply()
                }
                screen.render()
            }
            3 -> {
                // Brings back the set-up saved before the last reset
                val session = CaptureHub.session
                val backup = session.selectedPreset
                if (backup != null) {
                    // State, cache, store and listeners are updated under the session's lock.
                    // Dropping fieldCache makes shortcuts resolve again from the restored
                    // preset.
                    synchronized(session) {
                        val state = session.getWorkspaceState().withActive(backup)
                        session.workspaceState = state
                        session.fieldCache = null
                        session.store.saveState(state)
                        session.notifyListeners()
                    }
                    // The backup is cleared after the restore. A second undo then finds null and
                    // only redraws.
                    session.selectedPreset = null
                }
                screen.render()
            }
            4 -> screen.host.navigateTo(WorkspaceSetupView(false))
            5 -> {
                // ActionMapper(2) is cast to a state-to-state function and handed to updateState.
                // The cast is unchecked, so its type is only tested when updateState calls it.
                // Action 6 does the same with ActionMapper(3).
                @Suppress("UNCHECKED_CAST") CaptureHub.session.updateState(ActionMapper(2) as (WorkspaceState) -> WorkspaceState)
                screen.render()
            }
            6 -> {
                @Suppress("UNCHECKED_CAST") CaptureHub.session.updateState(ActionMapper(3) as (WorkspaceState) -> WorkspaceState)
                screen.render()
            }
            7 -> screen.host.navigateTo(WorkspaceSetupView(false))
            8 -> screen.host.navigateTo(ShortcutsPage())
            9 -> screen.host.navigateTo(WorkspaceSetupView(true))
            10 -> screen.host.navigateTo(FormsScreen())
            11 -> screen.host.navigateTo(RecordTypeScreen())
            12 -> {
                // the busy row and its caption are drawn before launch starts, so progress shows while it runs.
                // Callbacks 0 and 1 are the two launch outcomes.
                screen.newMode = true
                screen.caption = "Starting..."
                screen.render()
                // Progress lines and the outcome come from a worker thread; SetupActionTask 11 and
                // 10 show them on the screen's thread.
                CaptureHub.launch(true, { line -> screen.body.post { SetupActionTask(screen, 11, line)() } },
                    { sink -> screen.body.post { SetupActionTask(screen, 10, sink)() } })
            }
            13 -> {
                // The export text is read from the session's preset here. The subject line reads
                // that preset's name from the session again.
                val text = exportWorkspace(CaptureHub.session.preset)
                val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(
                        Intent.EXTRA_SUBJECT,
                        "Odoo Quick Capture set-up: ${CaptureHub.session.preset.name}"
                    )
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK lets the chooser start from hostContext even when it
                    // is not an activity. If starting throws, for example because nothing handles
                    // the intent, the failure is caught and a message is shown instead.
                    screen.hostContext.startActivity(
                        Intent.createChooser(intent, "Send this set-up").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }.onFailure { screen.showMessage("No app can share this.") }
            }
            14 -> {
                val clipboard = screen.hostContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // This copies the same export text as action 13 into the primary clip, under a
                // fixed label.
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        "Quick Capture set-up", exportWorkspace(CaptureHub.session.preset)
                    )
                )
                screen.showMessage("Copied. Paste it into a message.")
            }
            else -> {
                // Every index not matched above, such as 15 or a negative one, lands here.
                val host = screen.host
                val search = SearchPage(initialQuery = "")
                host.navigateTo(search)
            }
        }
        return Unit
    }
}
