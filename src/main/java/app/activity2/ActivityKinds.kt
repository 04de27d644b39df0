package app.activity2

/** Activity types told apart by their names. */
object ActivityKinds {
    /** A type whose name says it is a phone call ("Call", "Phone call"): the Today list offers Call first. */
    @JvmField val callPattern = Regex("(?i)\\b(call|phone)")
}
