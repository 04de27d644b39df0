package app.calls

/** One conversation in the activity list: when it was last active ([timestamp]) and its message count. */
class ActivityEntry(val timestamp: Long?, val totalMessages: Int)
