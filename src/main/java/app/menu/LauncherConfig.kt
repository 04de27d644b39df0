package app.menu

data class LauncherConfig(
    val enabled: Map<String, Boolean> = emptyMap(),
    val order: List<String> = emptyList(),
    val pinned: List<String> = emptyList(),
    val custom: List<ShortcutSpec> = emptyList(),
    val showSuggestions: Boolean = true,
    val showRecent: Boolean = true,
    val showPinnedFirst: Boolean = true,
    val openIn: String = "app",
    val layout: String = "grid",
) {
    /** The names the apps settings read (stored as showDestinations, onlyInstalled, includeDetected). */
    val quickLinks: Boolean get() = showSuggestions
    val installedOnly: Boolean get() = showRecent
    val otherApps: Boolean get() = showPinnedFirst
    val openMode: String get() = openIn

    /** The per-app show switches ([enabled]) under the name the apps list's switch copies them by. */
    val iconOverrides: Map<String, Boolean> get() = enabled
    fun copy(iconOverrides: Map<String, Boolean>): LauncherConfig = copy(enabled = iconOverrides)
    /** The user's own shortcuts (HelpScreen's list, OdooTask's Add shortcut). */
    val shortcuts: List<ShortcutSpec> get() = custom

    fun moveItem(
        direction: Int,
        id: String,
        @Suppress("NAME_SHADOWING") order: ArrayList<String>,
    ): LauncherConfig {
        val next = ArrayList(order)
        val index = next.indexOf(id)
        val target = index + direction
        if (index < 0 || target < 0 || target >= next.size) return this
        next.removeAt(index)
        next.add(target, id)
        return copy(order = next)
    }

    /**
     * Unpins the item if it is already pinned, otherwise pins it. Once 12 items are pinned the
     * config is returned unchanged together with an error message.
     */
    fun pin(id: String): Pair<LauncherConfig, String?> {
        if (id in pinned) return copy(pinned = pinned - id) to null
        if (pinned.size >= 12) return this to "You can pin at most 12 apps or shortcuts."
        return copy(pinned = pinned + id) to null
    }

    companion object {
        val entryPattern = Regex("")
        val idPattern = Regex("")
        val stripPattern = Regex("")
        val modePattern = Regex("")
        val openInChoices = listOf("app", "browser")
        val layoutChoices = listOf("grid", "list")
    }
}
