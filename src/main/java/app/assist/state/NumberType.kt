package app.assist.state

/**
 * Where a number on the screen came from, best first: [priority] 0 is the screen's subject (the
 * chat or profile the screen is about); numbers said by me are never the contact's.
 */
enum class NumberType(val label: String, val priority: Int) {
    SUBJECT("subject", 0),
    PROFILE("profile", 1),
    SAID_BY_THEM("said by them", 2),
    ON_SCREEN("on screen", 3),
    SAID_BY_ME("said by me", 4);

    /** The same order under the name some callers use. */
    val rank: Int get() = priority
}
