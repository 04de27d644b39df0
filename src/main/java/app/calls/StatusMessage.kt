package app.calls

class StatusMessage(val message: String, val flag: Boolean) {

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
