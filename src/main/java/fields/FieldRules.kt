package fields

/**
 * What a form asks of its field rules: a field's label, value, source ("user", "rule" ...),
 * whether an enabled rule on it is unmet and whether it may be edited.
 */
interface FieldRules {
    fun label(field: String): String
    fun setValue(value: Any?, field: String)
    fun sourceOf(field: String): String?
    fun hasUnmetRule(field: String): Boolean
    fun modelName(): String?
    fun isEditable(field: String): Boolean
    fun setSource(field: String, string: String?)
    fun valueOf(field: String): Any?
}
