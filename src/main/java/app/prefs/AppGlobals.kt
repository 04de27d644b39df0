package app.prefs

/** Process-wide values one screen hands to the next. */
object AppGlobals {
    /** The id of the queue entry last shared from the lead queue (ShareQueueAction). */
    @JvmStatic
    var pendingEntryId: String? = null
}
