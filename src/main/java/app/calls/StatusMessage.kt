package app.calls

class StatusMessage(val message: String, val flag: Boolean) {
    /** The SIM check's prompt to choose (rather than a missing SIM). */
    val needsChoice: Boolean get() = flag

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
