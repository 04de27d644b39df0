package app.address

// Structured postal address picked out of captured text; blank parts are "".
data class Address(
    val street: String = "",
    val city: String = "",
    val state: String = "",
    val zip: String = "",
    val country: String = "",
) {
    /** No street, city, state or zip (the parts of an address line). */
    fun isLocationEmpty(): Boolean = street.isBlank() && city.isBlank() && state.isBlank() && zip.isBlank()
}
