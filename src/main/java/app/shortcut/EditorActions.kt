/*
 * Runs the actions of the shortcuts page, one per kind. Kinds 0 and 1 open the record-type picker,
 * whose result goes to an AddResultHandler of kind 1. Kind 2 opens the setup screen with a kind-0
 * handler. Kind 3 restores the last list from the editor's history, and any other kind rebuilds
 * the whole list from the session preset's roles.
 */
package app.shortcut

import app.settings2.CaptureHub
import app.menu2.MenuSnapshot
import app.sorting.RoleCatalog
import app.sorting.buildWorkspace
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
            3 -> {
                val editor = owner.editor

                // The history works as a stack: the most recent list is popped and put back. With
                // an empty history the list is unchanged, but it is still saved.
                val last = editor.history.removeLastOrNull()

                if (last != null) {
                    editor.shortcuts = last
                }

                owner.saveShortcuts()
            }
            else -> {
                val editor = owner.editor

                // Replaces the whole list with the shortcuts the workspace's roles give (the custom
                // role when it has none), built on the menu snapshot or an empty one.
                val roles = CaptureHub.session.preset.roles.mapNotNull { RoleCatalog.findRole(it) }
                editor.replaceShortcuts(
                    buildWorkspace(roles, CaptureHub.version()
                        ?: MenuSnapshot("", 0, 0L, emptyList(), emptyList(), emptyList(), emptyMap())).first.shortcuts
                )
                // Redrawn after the replacement so the page shows the rebuilt list; the old list
                // can come back through the kind-3 undo.
                owner.render()

                owner.showMessage("List rebuilt. Undo brings the old one back.")
            }
        }
    }
}
