package rules

/**
 * A form's running field rules: the [engine] with the values, where each value came from
 * ([sources]), the fields the user edited ([userFields]); recompute(fields) runs the rules again
 * after those fields changed.
 */
interface RuleSession {
    val engine: RuleEngine
    val sources: MutableMap<String, Any?>
    val userFields: Set<String>
    fun labelFor(field: String): String
    fun recompute(fields: List<String>)

    companion object {
        /** A value as the field's spec takes it; null when it doesn't fit. Values are taken as given. */
        @JvmStatic
        fun coerce(spec: Any, value: Any?): Any? = value
    }
}
