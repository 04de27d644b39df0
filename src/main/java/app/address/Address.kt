package app.address

// Structured postal address picked out of captured text; blank parts are "".
data class Address(
    val street: String = "",
    val city: String = "",
    val state: String = "",
    val zip: String = "",
    val country: String = "",
)
