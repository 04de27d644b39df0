package app.directions

/** An address was found (possibly just the text, without resolved coordinates). */
data class FoundAddress(
    /** Display address. */
    val text: String,
    val lat: Double?,
    val lng: Double?,
) : AddressResult() {
    /**
     * Prints as "Found(...)" instead of the data class name FoundAddress.
     */
    override fun toString(): String = "Found(text=$text, lat=$lat, lng=$lng)"
}
