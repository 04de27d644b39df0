package app.subject

import app.capture.model.ActionType
import app.capture.model.ModelInfo
import app.menu2.CatalogEntry

/** The capture types the shortcuts stand for, made from catalog entries and model names. */
object SubjectResolver {

    /** A shortcut label as a type name: "New lead" shows as "Lead". */
    fun displayLabel(label: String): String =
        label.removePrefix("New ").trim().replaceFirstChar { it.uppercase() }

    /** The "g:" type of a catalog entry: a create on its model, under its app. */
    fun fromEntry(entry: CatalogEntry): ModelInfo = ModelInfo(
        id = entry.getTypeKey(), title = displayLabel(entry.label), action = ActionType.CREATE,
        model = entry.model, category = entry.appName, fields = emptyList(),
    )

    /** The "g:" type of a bare model name that no catalog entry describes. */
    fun fromModelName(model: String): ModelInfo = ModelInfo(
        id = "g:$model", title = model, action = ActionType.CREATE, model = model, fields = emptyList(),
    )

    /**
     * [info] as a shortcut's own type: under [id] and [label], its quick-create fields cut to
     * [quickCreate] (field ids, in the type's order).
     */
    fun withShortcut(info: ModelInfo, id: String, label: String, quickCreate: List<String>): ModelInfo = ModelInfo(
        id, label, info.kind, info.description, info.module, info.category, info.iconUrl, info.fields,
        info.active, info.dupes, info.dupeShow, info.editable, info.searchable,
        (info.quick + info.fields).filter { it.id in quickCreate }.distinctBy { it.id },
        info.enabled, info.requiresModules, info.locked, info.noteField, info.titleField, info.custom,
        info.categoryRules, info.categoryAnchors,
    )
}

/** The ids of the fields [ModelInfo] asks for in quick create. */
val ModelInfo.quickCreate: List<String> get() = quick.map { it.id }
