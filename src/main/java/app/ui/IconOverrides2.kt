package app.ui

import app.shortcut2.Workspace
import app.shortcut2.WorkspaceState

/**
 * IconOverrides' kind that nothing builds and that needs names existing nowhere (5 WorkspacePicker
 * and a WorkspaceState with recent/query), moved here as it was. Kind 1 is back in IconOverrides.
 */
class IconOverrides2(val target: Any?, val flag: Boolean, val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            else -> {
                val workspace = (target as WorkspacePicker).current as Workspace
                val st = p1 as WorkspaceState
                val recent = st.recent
                // Keeps the list short by dropping the oldest entry before adding a new one.
                (if (flag && recent.size >= 8) st.copy(recent = recent.drop(1)) else st)
                    .withWorkspace(workspace)
                    .copy(selectedId = workspace.id, query = "")
            }
        }
    }
}
