package app.rules

/**
 * A field definition: the [fieldName], its [label], and whether it holds multiple values.
 */
data class FieldDef(val fieldName: String, val label: String, val multi: Boolean) {
    /** [fieldName] under the name the activity panel reads. */
    val name: String get() = fieldName
}

/** [FieldDef.multi] under the name FormLearner reads. */
val FieldDef.multiValued: Boolean get() = multi
