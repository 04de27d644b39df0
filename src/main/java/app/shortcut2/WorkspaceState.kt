package app.shortcut2

import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored app state: every workspace, which one is active, and the
 * settings kept next to them.
 */
data class WorkspaceState(
    val workspaces: List<Workspace>,
    val activeId: String,
    val roleAsked: Boolean,
    val suggestionDismissed: Boolean,
    val roleAuto: String,
    val labelLang: String,
    /** The workspace picker's recently chosen workspaces, oldest first. */
    val recent: List<Workspace> = emptyList(),
    /** The workspace the picker has selected. */
    val selectedId: String = "",
    /** The picker's search text. */
    val query: String = "",
    /** The open record tabs, front first. */
    val tabs: List<app.workspace.WorkspaceTab> = emptyList(),
) {
    /** Adds [w] as the newest of the recently chosen workspaces. */
    fun withWorkspace(w: Workspace): WorkspaceState = copy(recent = recent + w)

    /**
     * Falls back to the first workspace when activeId matches none, and throws
     * NoSuchElementException if the list is empty.
     */
    val active: Workspace
        get() = workspaces.firstOrNull { it.id == activeId } ?: workspaces.first()

    /** The active workspace, or the first one; null when there is none. */
    fun getActiveWorkspace(): Workspace? = workspaces.firstOrNull { it.id == activeId } ?: workspaces.firstOrNull()

    /** Whether workspaces are set up at all. */
    val enabled: Boolean get() = workspaces.isNotEmpty()

    /** [enabled], as My day reads the profile. */
    val isReady: Boolean get() = enabled

    /** Whether the model lists follow the workspace's own shortcut order: once workspaces are set up. */
    val customOrder: Boolean get() = enabled

    /**
     * A workspace with the same id is replaced in its current position. A new id is appended at
     * the end.
     */
    fun withActive(w: Workspace): WorkspaceState {
        // Keep the active id as is.
        return copy(
            workspaces = if (workspaces.any { it.id == w.id }) {
                workspaces.map { if (it.id == w.id) w else it }
            } else {
                workspaces + w
            },
        )
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("v", 1)
        put("a", activeId)
        put("ra", roleAsked)
        put("sd", suggestionDismissed)
        put("au", roleAuto)
        put("ll", labelLang)
        put("w", JSONArray(workspaces.map { w ->
            JSONObject().apply {
                put("id", w.id)
                put("n", w.name)
                put("r", JSONArray(w.roles))
                put("s", JSONArray(w.shortcuts.map { it.toJson() }))
                put("bc", w.bubbleCount)
                // Only each entry's kind is written, not the whole entry.
                put("ho", JSONArray(w.homeOrder.map { it.code }))
                put("ff", JSONArray(w.findFirst))
                put("pf", JSONArray(w.planFocus))
            }
        }))
    }

    fun find(id: String): Workspace? = workspaces.firstOrNull { it.id == id }

    /** Applies [edit] to the active workspace; unchanged when there is none. */
    fun updateWorkspace(edit: (Workspace) -> Workspace): WorkspaceState =
        getActiveWorkspace()?.let { withActive(edit(it)) } ?: this

    /**
     * The active workspace's shortcuts in the order of [ids]; shortcuts not named keep their order
     * after them.
     */
    fun reorderShortcuts(ids: List<String>): List<Shortcut> {
        val shortcuts = getActiveWorkspace()?.shortcuts ?: return emptyList()
        val named = ids.mapNotNull { id -> shortcuts.firstOrNull { it.id == id } }.distinct()
        return named + shortcuts.filter { it !in named }
    }
}
