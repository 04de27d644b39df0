package app.capture.model

/** Availability of a capture type, with an optional reason and code. */
data class TypeAvailability(
    val id: String,
    val reason: String?,
    val code: String?,
    val available: Boolean,
)
