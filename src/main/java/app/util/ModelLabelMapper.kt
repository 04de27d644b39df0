package app.util

import app.capture.model.OdooModels

/** Maps an Odoo technical model name to a friendly label via OdooModels.modelLabels, falling back to the raw name. */
object ModelLabelMapper {
    fun labelForModel(model: String): String {
        // The first matching pair wins. Unknown models fall back to the raw name.
        val label = OdooModels.modelLabels.firstOrNull { it.first == model }?.second
        return label ?: model
    }

    /** [labelForModel] under the name ScheduleActivityContinuation calls. */
    fun labelFor(model: String): String = labelForModel(model)

    /** [labelForModel] (a record's name, e.g. "Lead") under the name ActivityPanel calls. */
    fun singular(model: String): String = labelForModel(model)
}

/** The model labels under the name the activity screens import. */
typealias ModelNames = ModelLabelMapper
