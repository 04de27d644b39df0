package app.directions

/** No address could be found; [why] is shown to the user. */
data class MissingAddress(val why: String) : AddressResult() {
    /**
     * Prints as "Missing(...)"; why is the text shown to the user.
     */
    override fun toString(): String = "Missing(why=$why)"
}
