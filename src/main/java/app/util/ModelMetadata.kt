/*
 * Supplies field specs and display labels for a record type id. A custom app found in SettingsData
 * takes precedence over the built-in Odoo model definitions and the fixed labels.
 */
package app.util

import app.capture.model.OdooModels
import app.form.FieldSpec
import app.form.FieldType
import app.form.SettingsData
import app.form.toFieldSpecs

/**
 * Metadata for Odoo models: field specs and display labels.
 */
object ModelMetadata {

    /**
     * Custom field types map from their strings to FieldType, with any unknown string becoming
     * TEXT, and every custom field is marked not required. Without a custom app, the id is looked
     * up in OdooModels.allModels, and an unknown id yields an empty list.
     */
    fun fieldsFor(typeId: String, settings: SettingsData): List<FieldSpec> {
        val customApp = settings.findApp(typeId)
        if (customApp != null) {
            return customApp.fields.map { field ->
                FieldSpec(
                    key = field.key,
                    type = when (field.type) {
                        "number" -> FieldType.NUMBER
                        "date" -> FieldType.DATE
                        "datetime" -> FieldType.DATETIME
                        "select" -> FieldType.SELECT
                        "m2o" -> FieldType.M2O
                        "m2m" -> FieldType.M2M
                        "checkbox" -> FieldType.CHECK
                        else -> FieldType.TEXT
                    },
                    relation = field.relation,
                    options = field.options,
                    required = false,
                    label = field.label
                )
            }
        }
        val def = OdooModels.allModels().find { it.id == typeId } ?: return emptyList()
        return def.fields.toFieldSpecs()
    }

    /**
     * A custom app's label wins. Otherwise known ids map to fixed English labels, e.g. "activity"
     * gives "Follow-up", and any other id is returned unchanged.
     */
    fun labelFor(id: String, settings: SettingsData): String {
        settings.findApp(id)?.let { return it.label }
        return when (id) {
            "activity" -> "Follow-up"
            "todo" -> "To-do"
            "note" -> "Note"
            "task" -> "Task"
            "meeting" -> "Meeting"
            "attach" -> "Attach file"
            "contact" -> "Contact"
            "lead" -> "Lead"
            "ticket" -> "Ticket"
            "applicant" -> "Applicant"
            else -> id
        }
    }
}
