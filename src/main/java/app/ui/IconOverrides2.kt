package app.ui

import app.browse.BrowseState
import app.shortcut2.Workspace
import app.shortcut2.WorkspaceState

/**
 * IconOverrides' kinds that nothing builds and that need names existing nowhere (1 SelectionBatch /
 * BrowseState, 5 WorkspacePicker and a WorkspaceState with recent/query), moved here as they were.
 */
class IconOverrides2(val target: Any?, val flag: Boolean, val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            1 -> {
                val batch = target as SelectionBatch
                val cur = p1 as BrowseState
                val selection = cur.selection
                // flag true adds the batch and false removes it. minus drops every copy of a batch
                // item, and distinct() removes repeats that a union with overlapping items would
                // bring in.
                val list = if (flag) selection.items + batch.items else selection.items - batch.items
                cur.copy(selection = selection.copy(items = list.distinct()))
            }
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
