package app.calls

class StatusMessage(val message: String, val flag: Boolean) {
    /** The SIM check's prompt to choose (rather than a missing SIM). */
    val needsChoice: Boolean get() = flag

    /** The chat queue's answer that the chat is already queued ([flag]). */
    val isDuplicate: Boolean get() = flag

    /** The line's text under the name the share dialog reads ([message]). */
    val summary: String get() = message

    /**
     * Title and detail are dropped.
     */
    constructor(message: String, title: String?, detail: String?, flag: Boolean) : this(message, flag)

    /**
     * Kind is ignored.
     */
    constructor(flag: Boolean, message: String, kind: Int) : this(message, flag)

    constructor(flag: Boolean, message: String) : this(message, flag)
}
