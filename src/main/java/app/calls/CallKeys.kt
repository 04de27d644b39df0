package app.calls

/** The key one call is stored under (the call log's record of it and the saved call notes). */
object CallKeys {
    /** [SimSupport.hashCallKey]: the number and the call's start, to the second. */
    @JvmStatic
    fun of(timestamp: Long, number: String?): String = SimSupport.hashCallKey(timestamp, number)
}
