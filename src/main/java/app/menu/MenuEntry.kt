package app.menu

/**
 * One launcher entry as the sort keys see it: its [id] (a LauncherConfig key), its [name], and its
 * badge [count], read live by name when [usesLiveCount].
 */
data class MenuEntry(val id: String, val name: String, val count: Int, val usesLiveCount: Boolean)
