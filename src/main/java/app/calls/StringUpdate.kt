package app.calls

import app.shortcut2.WorkspaceState

/**
 * A workspace state update that puts [value] in; kind 9 (Home's work-mode chips, ActionLambda2 18)
 * makes it the active workspace's id.
 */
class StringUpdate(private val value: String, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(state: Any?): Any? = (state as WorkspaceState).copy(activeId = value)
}
