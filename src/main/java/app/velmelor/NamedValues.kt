package app.velmelor

/**
 * Limits on how many queue entries are kept and for how long.
 */
object NamedValues {

    // entries not updated for this long drop, with their screenshot files.
    internal const val MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000L

    // the queue keeps at most this many chats; past it the oldest open
    // entry goes first, then the oldest of any.
    internal const val MAX_ENTRIES = 300

}
