package app.capture.model

/** A single declarative field in a [ModelInfo] (form schema). */
class FieldSpec(
    val id: String?,
    val label: String?,
    val type: FieldType,
    val required: Boolean = false,
    val placeholder: String? = null,
    val options: List<ChoiceItem> = emptyList(),
    val readOnly: Boolean = false,
    val visible: Boolean = true,
    val searchable: Boolean = false,
    val defaultValue: String? = null,
    val validation: ((String) -> String?)? = null,
)
