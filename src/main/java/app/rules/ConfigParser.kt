package app.rules

import app.calls.CallSettings
import app.dispatch.FormCollector

/**
 * Reads a form's declared settings: parse(...) collects the declared text and the editable fields'
 * values into a [FormCollector]; the selected value is the binding's; [settings] gives the current call settings
 * (whether the form is enabled).
 */
class ConfigParser(@JvmField val settings: Source) {
    fun interface Source {
        fun current(): CallSettings
    }

    fun parse(declared: String, selected: String, editableKeys: Set<String>, values: Map<String, Any?>): FormCollector {
        val collector = FormCollector()
        collector.parser = this
        collector.declared = declared
        // Only editable fields' values are kept; read-only ones were only read.
        collector.panel = values.filterKeys { it in editableKeys }
        return collector
    }
}
