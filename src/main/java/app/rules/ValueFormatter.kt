package app.rules

/** Says a rule's values in words: [fields] names the form's fields, [format] a value. */
interface ValueFormatter {
    val fields: Any?
    fun format(value: Any?): String
}
