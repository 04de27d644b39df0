package app.ui

import app.activity.ActivityHolder

/**
 * Home's work-mode chips: [choices] holds the workspaces as (id, name) pairs and the active id; the
 * picked chip makes its workspace the active one and the home page is drawn again.
 */
internal class WorkModeChoice(
    private val choices: Pair<List<Pair<String, String>>, String>,
    private val screen: HomeScreen,
) : (Set<Int>) -> Any? {
    override fun invoke(selected: Set<Int>): Any? {
        val id = choices.first.getOrNull(selected.firstOrNull() ?: return Unit)?.first ?: return Unit
        if (id == choices.second) return Unit
        ActivityHolder.instance?.updateState { state ->
            if (state.workspaces.any { it.id == id }) state.copy(activeId = id) else state
        }
        screen.rebuild()
        return Unit
    }
}
