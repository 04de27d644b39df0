package app.rules

/** A form's field labels, by field name. */
interface FieldLabels {
    fun label(field: String): String
}
