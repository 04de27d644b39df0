package rules

/**
 * The field rules of a form: the fields' specs, the rules by the field they check, the current
 * values; set(value, field) changes one.
 */
interface RuleEngine {
    val specs: Map<String, Any>
    val rulesByField: Map<String, List<FieldRule>>
    fun values(): Map<String, Any?>
    fun set(value: Any?, field: String)
    fun isMet(rule: FieldRule, values: Map<String, Any?>): Boolean
    fun canEdit(field: String): Boolean
    fun currentValue(field: String): Any?

    /** One rule on a field: off when [disabled]; it applies to a form whose values meet its condition. */
    interface FieldRule {
        val disabled: Boolean
        fun appliesTo(values: Map<String, Any?>): Boolean
    }

    companion object {
        @JvmStatic
        fun applies(rule: FieldRule, values: Map<String, Any?>): Boolean = rule.appliesTo(values)
    }
}
