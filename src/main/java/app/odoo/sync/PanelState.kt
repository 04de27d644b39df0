package app.odoo.sync

class PanelState {
    var matchMode = DisplayMode.MATCHES
    var timeoutMs = 12_000L
    val cacheMs = 90_000L
    var mode = PanelMode.HIDDEN
    var expandedId: String? = null
    var pinned = false
    /**
     * Set by show and when the last blocker clears, the two points where the panel becomes
     * visible.
     */
    var lastSeen: Long = 0L; private set

    /** Switches to the compact panel and records [now] as last seen. */
    fun show(now: Long) {
        // Showing always starts collapsed, with no item expanded.
        expandedId = null
        mode = PanelMode.COMPACT
        lastSeen = now
    }
    var lookupFilter = ""

    var blockers: Set<HiddenReason> = emptySet()
        private set

    fun setBlocker(reason: HiddenReason, active: Boolean, now: Long) {
        val next = if (active) blockers + reason else blockers - reason
        blockers = next
        // Removing one of several blockers leaves lastSeen unchanged. Only the change to no
        // blockers updates it.
        if (!active && next.isEmpty()) lastSeen = now
    }

    // Any blocker hides the panel whatever its mode.
    val effectiveMode: PanelMode get() = if (blockers.isNotEmpty()) PanelMode.HIDDEN else mode
}
