package app.ui

/** Where a form value came from, by [kind], for the field it is given: 24 marks it suggested. */
class FieldValueMapper(private val kind: Int) : (String) -> String {
    override fun invoke(field: String): String = when (kind) {
        24 -> "suggested"
        else -> throw IllegalArgumentException("kind $kind")
    }
}
