package app.menu

/** Builds the launcher's app list from the entries found and the user's launcher settings. */
object MenuBuilder {
    /**
     * The entries the launcher shows: those not switched off in [config], in the user's order
     * (entries without a place keep theirs, after the ordered ones), pinned entries first when
     * [LauncherConfig.showPinnedFirst] is on.
     */
    @JvmStatic
    fun getVisibleMenuItems(items: List<AppEntry>, config: LauncherConfig): List<AppEntry> {
        val shown = items.filter { config.enabled[it.id] ?: true }
        val ordered = shown.sortedBy { config.order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
        return if (config.showPinnedFirst) ordered.sortedBy { it.id !in config.pinned } else ordered
    }
}
