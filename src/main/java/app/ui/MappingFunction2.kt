package app.ui

import app.capture.model.ChoiceItem
import app.capture.model.ModelInfo
import app.form.SettingsData

/**
 * MappingFunction's kinds that nothing builds (2, 5, 12, 19), moved here as they were; their
 * names (SettingsData.selectedContactIds, ModelSelection, ChoiceValue.type, StatusMessage.message)
 * exist nowhere yet.
 */
class MappingFunction2(val kind: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            2 -> { val s = input as SettingsData
        s.copy(selectedContactIds = null) }
            5 -> { input as ModelInfo
        ModelSelection(7, null, null) }
            12 -> { val item = input as ChoiceItem
        "${item.label}: ${item.value.type.name.lowercase()}" }
            19 -> { val m = input as StatusMessage
        m.message }
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
