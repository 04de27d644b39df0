/*
 * Turns a list of models into settings rows. Each row carries the reason the model cannot be used,
 * or null when it is usable, and flags whether it can be added.
 */
package app.ui

import app.capture.model.AccessResult
import app.capture.model.ActionType
import app.capture.model.ModelInfo

abstract class ItemBuilder {

    internal companion object {
        const val NONE = 0

        init {
            setOf("note", "activity")
        }

        /** One row per model. Calendar models are always usable; other models may be switched
         *  off through [isEnabled] or reported unavailable by [access]. */
        fun buildItems(
            models: ArrayList<ModelInfo>, access: AccessResult?, isEnabled: (String) -> Boolean,
            selectedModelId: String?, modelId: String, addable: Boolean,
        ): ArrayList<SettingRow> = models.mapTo(ArrayList(models.size)) { model ->
            val kind = model.kind; val id = model.id; val isCal = kind == ActionType.CALENDAR
            val guard = if (isCal || isEnabled(id)) null else "Switched off by your administrator"
            // A switched-off model keeps that reason. Otherwise access is checked only for
            // non-calendar models when an access result exists, and an entry marked unavailable
            // gives its own reason or the fallback. Models missing from accessMap stay usable.
            val denied = guard ?: if (isCal || access == null) null else access.accessMap[id]?.takeIf { !it.available }?.let { it.reason ?: "Not available in this Odoo" }
            // Only the row whose id equals modelId, and is not already the selected model, is
            // flagged as addable.
            SettingRow(
                id, model.label, denied, denied == null,
                addable && id == modelId && id != selectedModelId,
            )
        }
    }
}
