package app.odoo.sync

class PanelState {
    var matchMode = DisplayMode.MATCHES
    @JvmField var timeoutMs = 12_000L
    @JvmField val cacheMs = 90_000L
    @JvmField var layout = BubbleState.HIDDEN
    var expandedId: String? = null
    @JvmField var pinned = false
    /**
     * Set by show, when the last blocker clears, and by the toolbar on each use; the auto-hide
     * timeouts count from it.
     */
    @JvmField var lastSeen: Long = 0L

    /** Switches to the compact panel and records [now] as last seen. */
    fun show(now: Long) {
        // Showing always starts collapsed, with no item expanded.
        expandedId = null
        layout = BubbleState.COMPACT
        lastSeen = now
    }
    /** The expanded item, the layout and when it last changed, under the names the rail's shortcut uses. */
    var selection: String?
        get() = expandedId
        set(value) { expandedId = value }
    var mode: BubbleState
        get() = layout
        set(value) { layout = value }
    var modeChangedAt: Long
        get() = lastSeen
        set(value) { lastSeen = value }

    @JvmField var filterText = ""

    /** The filter text kept while the toolbar is hidden. */
    @JvmField var pendingLabel: String? = ""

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
    fun effectiveLayout(): BubbleState = if (blockers.isNotEmpty()) BubbleState.HIDDEN else layout
    fun setHidden(reason: HiddenReason, active: Boolean, now: Long) = setBlocker(reason, active, now)

}
