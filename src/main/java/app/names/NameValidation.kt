package app.names

/**
 * Who is who in an imported chat: the speaker taken to be the user ([me]) and the customer, or
 * null when unknown, and whether the user still has to pick either.
 */
data class NameValidation(
    val me: String?,
    val customer: String?,
    val needsMe: Boolean,
    val needsCustomer: Boolean,
)
