package app.shortcut

import app.calls.ActionLambda
import app.settings2.CaptureHub
import app.shortcut2.Workspace
import app.shortcut2.WorkspaceState

/**
 * Row action for a workspace of [owner]: [kind] 0 opens it (its rename screen), other kinds
 * remove it while more than one workspace remains.
 */
class ShortcutRemover(
    val owner: WorkspaceSetupView,
    val target: Workspace,
    val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> owner.host.navigateTo(SetupScreen(target.id, target.name))

            else -> {
                val id = target.id
                val gate = CaptureHub.session
                val state = gate.getWorkspaceState()
                // Removal needs at least two workspaces, so one always remains. A repeated tap on
                // an already removed id does nothing.
                if (state.workspaces.size > 1 && state.find(id) != null) {
                    gate.updateState { ActionLambda(id, 8)(it) as WorkspaceState }
                }
                // Re-renders whether or not anything was removed.
                owner.render()
            }
        }
        return Unit
    }
}
