package app.form

import app.bubble.BubbleOptions
import app.menu.LauncherConfig
import app.menu.ModelSearch

/**
 * Every setting has a default, so a partly filled instance still works.
 */
data class SettingsData(
    val defaults: Map<String, Map<String, String>> = emptyMap(),
    val requiredOverrides: Map<String, Set<String>> = emptyMap(),
    val allowedActions: Set<String> = emptySet(),
    val limits: AttachmentLimits = AttachmentLimits(),
    val privacy: CallContact = CallContact(),
    val retention: DateSection = DateSection(),
    val requirePreview: Boolean = false,
    val timeoutMs: Int = 20000,
    val companyId: Int? = null,
    val customModels: List<CustomModel> = emptyList(),
    val search: SearchOptions = SearchOptions(ModelSearch.modelNames, autoOpenSingle = false, recentsMax = 30),
    val apps: LauncherConfig = LauncherConfig(),
    val bubbleHiddenUntil: Long = 0L,
    val tourDone: Boolean = false,
    val bubble: BubbleOptions = BubbleOptions(),
    /** The contacts picked for the next action; null when none is picked. */
    val selectedContactIds: List<Int>? = null,
    /** How much search ranking favours a match ([SearchWeights.boost]). */
    val searchWeights: SearchWeights = SearchWeights(),
) {
    /** The launcher settings, under the name the apps screens read. */
    val launcher: LauncherConfig get() = apps

    /** The search settings ([search]), as the navigator's recents write reads them. */
    val dispatch: SearchOptions get() = search

    /**
     * Returns the first custom model with this id, or null when none has it.
     */
    fun findApp(id: String): CustomModel? = customModels.find { it.id == id }

    /** Per-field defaults saved for this type. */
    fun defaultsFor(typeId: String): Map<String, String> = defaults[typeId].orEmpty()

    /** Fields made required for this type beyond the model's own. */
    fun requiredOverridesFor(typeId: String): Set<String> = requiredOverrides[typeId].orEmpty()

    /** Whether this type is allowed (an empty set allows all). */
    fun allows(typeId: String): Boolean = allowedActions.isEmpty() || typeId in allowedActions

    /** Extra fields (keys) forced required for this type. */
    fun requiredFor(typeId: String): Set<String> = requiredOverrides[typeId].orEmpty()

    /** The setup guide's names: [requiredFor] and [allows]. */
    fun getRequiredOverrides(typeId: String): Set<String> = requiredFor(typeId)

    fun allowsAction(typeId: String): Boolean = allows(typeId)
    fun lookup(typeId: String): Boolean = allows(typeId)

    /** A copy with [field] added to or removed from the extra required fields of [typeId]. */
    fun withRequiredField(typeId: String, field: String, required: Boolean): SettingsData {
        val fields = if (required) requiredFor(typeId) + field else requiredFor(typeId) - field
        return copy(requiredOverrides = requiredOverrides + (typeId to fields))
    }

    /** A copy with a ready-made set (TemplateCatalog: its type and fields) as that type's required fields. */
    fun applyPreset(template: app.ui.ContactData): SettingsData {
        @Suppress("UNCHECKED_CAST")
        return copy(requiredOverrides = requiredOverrides + (template.email to (template.tags as Set<String>)))
    }

    /** A copy with [typeId] switched off when allowed, else on; an empty set (all allowed) is spelled out first. */
    fun toggleAllowedAction(typeId: String): SettingsData {
        val allowed = allowedActions.ifEmpty { RecordTypes.ALL.toSet() + customModels.map { it.model } }
        return copy(allowedActions = if (typeId in allowed) allowed - typeId else allowed + typeId)
    }

    /** [requirePreview]: the save review shows before anything is saved. */
    val reviewBeforeSave: Boolean get() = requirePreview

    internal companion object {
        /** The settings [app] holds now. */
        fun from(app: AppSettings): SettingsData = app.settings
    }
}
