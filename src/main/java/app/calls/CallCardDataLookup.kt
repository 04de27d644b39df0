package app.calls

/** Finds the call card data for a number, or null when there is none. */
fun interface CallCardDataLookup {
    fun find(number: String): CallCardData?
}
