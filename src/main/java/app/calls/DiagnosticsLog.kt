package app.calls

import android.content.Context
import app.capture.model.SessionManager
import app.dispatch.OdooHelper2
import app.rules.FieldInfo
import app.ui.ModelFields
import app.ui.RuleEditor
import app.util.AiSettings

/**
 * Two callbacks of the settings screens, chosen by [kind]: 2 is the settings change that keeps
 * the diagnostics tags ([a]) and domains ([b]); 12 reads a model's fields from Odoo for the rule
 * editor's field list ([a] the context, [b] the editor, [c] its row).
 */
class DiagnosticsLog(private val a: Any?, private val b: Any?, private val c: Any?, private val kind: Int) :
    (Any?) -> Any?, ModelFields {

    /** Kind 2: records the tags and domains and hands the settings back as they are. */
    override fun invoke(settings: Any?): Any? {
        AiSettings.sp.edit()
            .putString("diag_tags", (a as List<*>).joinToString(","))
            .putString("diag_domains", (b as List<*>).joinToString(","))
            .apply()
        return settings
    }

    /** Kind 12: the fields of [model] on the signed-in server. */
    override fun fieldsOf(model: String): Result<Map<String, FieldInfo>> =
        runCatching { OdooHelper2(SessionManager.instance.client()).fieldsOf(model) }
}
