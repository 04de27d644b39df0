package app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.util.DesignSettings
import app.util.ViewFactory

/**
 * The rule editor's "Pick from Odoo": reads from Odoo the lead fields a rule can set by name and
 * lists them in [box]; a tap empties the box and hands the field's name to the editor.
 */
object OdooFieldPicker {

    private val settable = setOf("many2one", "many2many", "selection", "char")

    fun pick(store: ReducerFunction, ctx: Context, box: LinearLayout, onPick: (String) -> Unit) {
        val hint = DesignSettings.themeColors.hintColor
        box.removeAllViews()
        box.addView(ViewFactory.createText(ctx, "Reading fields from Odoo…", 12f, hint))
        val main = Handler(Looper.getMainLooper())
        Thread {
            val fields = runCatching { SessionManager.client().fieldsGet("crm.lead") }
            main.post {
                box.removeAllViews()
                fields.onFailure { box.addView(ViewFactory.createText(ctx, OdooErrors.describeText(it), 12f, hint)) }
                fields.onSuccess { json ->
                    json.keys().asSequence()
                        .mapNotNull { name -> json.optJSONObject(name)?.let { name to it } }
                        .filter { (_, f) -> !f.optBoolean("readonly") && f.optString("type") in settable }
                        .sortedBy { (_, f) -> f.optString("string") }
                        .forEach { (name, f) ->
                            box.addView(ViewFactory.createLinkLabel(ctx, f.optString("string") + " (" + name + ")", false) {
                                box.removeAllViews()
                                onPick(name)
                            })
                        }
                }
            }
        }.start()
    }
}
