/*
 * Content item assigning a value to a named field; hashCode combines field, then value.
 */
package app.rules

/** Sets [field] to [value]. */
data class SetField(val value: Any, val field: String) : ContentItem() {
    override fun hashCode(): Int = field.hashCode() * 31 + value.hashCode()

    override fun toString(): String = "Set(field=$field, value=$value)"
}
