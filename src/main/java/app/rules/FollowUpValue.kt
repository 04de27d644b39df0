package app.rules

/** A change carrying a resolved follow-up. */
internal data class FollowUpValue(val value: ResolvedFollowUp) : ActivityChange() {
    /**
     * The string is labelled "FollowUp" rather than with the class name.
     */
    override fun toString(): String = "FollowUp(value=$value)"
}
