/*
 * Pairs a name, number and business string as one value-compared identity.
 */
package app.assist.state

data class WaIdentity(
    val name: String,
    val number: String,
    val business: String
)
