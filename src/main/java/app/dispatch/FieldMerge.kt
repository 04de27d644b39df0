package app.dispatch

import app.form.SettingsData

/**
 * A settings change by [kind]: 15 adds the [values] of [target] (a ConnectionReport) to the stored
 * defaults of its record type, over the values already stored for the same fields.
 */
class FieldMerge(private val target: Any?, private val kind: Int, private val values: Any?) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        15 -> {
            val report = target as app.ui.ConnectionReport
            val settings = p1 as SettingsData
            val added = LinkedHashMap(settings.defaults[report.modelName].orEmpty())
            for ((key, value) in values as Map<*, *>) {
                added[key as String] = value.toString()
            }
            settings.copy(defaults = settings.defaults + (report.modelName to added))
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
