package app.ui

data class FieldSpec @JvmOverloads constructor(
    /** Technical field name. */
    val field: String,
    /** what the operator sees */
    val label: String, val kind: FieldKind = FieldKind.TEXT
) {
    /**
     * Prints "Spec" rather than the class name FieldSpec.
     */
    override fun toString(): String = "Spec(field=$field, label=$label, kind=$kind)"
}
