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
    /** The field that takes the capture note, and the one holding the record's title. */
    val noteField: String? = null,
    val titleField: String? = null,
    /** A type the user defined, not a built-in one. */
    val custom: Boolean = false,
    /** What a duplicate search matches on, and the fields a hit must share. */
    val categoryRules: List<CatField> = emptyList(),
    val categoryAnchors: List<String> = emptyList(),
) {
    /**
     * A type as [OdooModels] declares it: [title] is its label, [action] its kind, [model] the Odoo
     * model, [category] the app it belongs to (also the [module] named when that app is missing),
     * [duplicateFields] the fields shown for a duplicate and [additionalPayload] the modules it needs.
     */
    constructor(
        id: String,
        title: String,
        action: ActionType,
        model: String?,
        category: String? = null,
        noteField: String? = null,
        titleField: String? = null,
        fields: List<FieldSpec>,
        duplicateFields: List<String> = emptyList(),
        categoryRules: List<CatField> = emptyList(),
        categoryAnchors: List<String> = emptyList(),
        additionalPayload: List<String> = emptyList(),
        custom: Boolean = false,
    ) : this(
        id, title, action, model, category ?: "", category, null, fields, active = model == "mail.activity" && fields.any { it.id == "_target" }, enabled = model != null,
        dupes = duplicateFields, requiresModules = additionalPayload, noteField = noteField,
        titleField = titleField, custom = custom, categoryRules = categoryRules, categoryAnchors = categoryAnchors,
    )

    /** The type under the name the capture form compares suggested type ids with: its [id]. */
    val name: String get() = id

    /** The id of the type's phone field; null when it has none. */
    val phone: String? get() = fields.firstOrNull { it.type == FieldType.PHONE }?.id

    /** The Odoo model this type saves to (its [description]). */
    val model: String? get() = description

    /** No Odoo model behind the type, so no record chatter to log a note in (TaskReminderSection). */
    val chatterDisabled: Boolean get() = description == null

    /** Saved on a parent record (an activity-like type: [active], as RecordSaver links res_model_id/res_id). */
    val hasParent: Boolean get() = active
    /** Its records can carry follow-up activities: an Odoo model of its own, not itself saved on a parent. */
    val supportsActivities: Boolean get() = description != null && !active
}
