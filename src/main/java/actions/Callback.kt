package actions

import app.form.SettingsData
import app.ui.RawRecord
import app.ui.RecordPage

/**
 * [kind] 24: the record page's answer to a loaded record link: the link opens in the browser;
 * without one nothing opens. [kind] 28: the settings with the required fields of a ready-made
 * field set's model set to its fields.
 */
class Callback(private val context: Any?, private val kind: Int, private val page: Any?) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        if (kind == 28) {
            val settings = value as SettingsData
            return settings.copy(requiredOverrides = settings.requiredOverrides + ((context as RawRecord).model to page as Set<String>))
        }
        val url = value as String?
        if (url != null) (page as RecordPage).host.openUrl(url)
        return Unit
    }
}
