package app.capture.model

import app.address.Extraction

/**
 * A single declarative field in a [ModelInfo] (form schema): [model] is the related model of a
 * relational field, [options] the (value, label) choices of a selection, [defaultMine] prefills the
 * current user, [noteField] marks the field that takes the capture note, and [ex] reads the field's
 * value out of a capture.
 */
class FieldSpec(
    val id: String,
    val label: String,
    val type: FieldType,
    val required: Boolean = false,
    val model: String? = null,
    val options: List<Pair<String, String>> = emptyList(),
    val readOnly: Boolean = false,
    val defaultMine: Boolean = false,
    val noteField: Boolean = false,
    val constraint: String? = null,
    val ex: ((Extraction) -> Any?)? = null,
) {
    /** Reads this field's value ([id]) out of a record's values (a map by field name), as a duplicate search matches on it. */
    @Suppress("UNCHECKED_CAST")
    val action: (Any?) -> String get() = { OdooModels.getStringValue(id, it as Map<String, Any?>) }

    /** The field's name in Odoo (its id), as the setup guide reads it. */
    val name: String get() = id

    // The names the simple form (FormWidget) reads.
    val fieldName: String get() = id
    val key: String get() = id
    val fieldType: FieldType get() = type
    val isRequired: Boolean get() = required
    /** Prefilled with the signed-in user ([defaultMine]). */
    val usesDefault: Boolean get() = defaultMine
    /** The domain a relational search of this field is limited to ([constraint]). */
    val relation: String? get() = constraint
}
