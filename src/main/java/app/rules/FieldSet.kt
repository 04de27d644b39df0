/*
 * An ActivityChange carrying a field name, its new value, and nullable prev and prevProv.
 */
package app.rules

data class FieldSet(
    val field: String,
    val value: Any,
    val prev: Any?,
    val prevProv: String?
) : ActivityChange()
