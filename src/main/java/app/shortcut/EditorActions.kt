package app.shortcut

import app.settings2.CaptureHub
import app.shortcut2.RoleDefaults
import app.ui.ActionDispatcher2

class EditorActions(val owner: ShortcutsPage, val kind: Int) : (() -> Unit) {
    override fun invoke() {
        when (kind) {
            0 -> owner.host.navigateTo(
                RecordTypeScreen(
                    ShortcutKind.PICK,
                    AddResultHandler(owner, kind = 1)
                )
            )
            1 -> owner.host.navigateTo(
                RecordTypeScreen(
                    ShortcutKind.PICK,
                    AddResultHandler(owner, kind = 1)
                )
            )
            2 -> owner.host.navigateTo(
                SetupScreen(
                    AddResultHandler(owner, 0),
                    ActionDispatcher2(3, owner)
                )
            )
            // Undo: restores the most recent saved list from history.
            3 -> {
                val editor = owner.editor

                val last = editor.history.removeLastOrNull()

                // An empty history leaves the list as it is, but the page is still told to undo.
                if (last != null) {
                    editor.shortcuts = last
                }

                owner.undoLastChange()
            }
            else -> {
                val editor = owner.editor

                // Replaces the whole list with the role's shortcuts. This cast throws unless the
                // workspace is a RoleDefaults.
                editor.replaceShortcuts(
                    (CaptureHub.session.snapshot().workspace as RoleDefaults).shortcuts
                )
                // Renders before the message so the rebuilt list is already on screen.
                owner.render()

                owner.showMessage("List rebuilt. Undo brings the old one back.")
            }
        }
    }
}
