package app.capture.model

/**
 * Model metadata for the capture surface: its form fields, duplicate-check
 * settings, quick-create fields and required modules.
 */
class ModelInfo(
    @JvmField val id: String,
    @JvmField val label: String,
    @JvmField val kind: ActionType,
    @JvmField val description: String?,
    @JvmField val module: String,
    val category: String?,
    val iconUrl: String?,
    val fields: List<FieldSpec>,
    val active: Boolean = true,
    val dupes: List<String> = emptyList(),
    val dupeShow: List<FieldSpec> = emptyList(),
    val editable: Boolean = true,
    val searchable: Boolean = false,
    val quick: List<FieldSpec> = emptyList(),
    val enabled: Boolean = false,
    val requiresModules: List<String> = emptyList(),
    val locked: Boolean = false,
) {
    /** The Odoo model this type saves to (its [description]). */
    val model: String? get() = description
}
