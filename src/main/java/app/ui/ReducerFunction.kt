package app.ui

import android.widget.TextView
import app.odoo.sync.ContextSettings
import app.odoo.sync.RecordKind
import app.rules.RuleValidator
import app.rules.SmartRule
import app.rules.SmartRules
import org.json.JSONObject

/**
 * The rule editor's store: kind 2 saves into the rules of the AssistSettingsPage [target]. An
 * edited rule replaces the stored rule with its id; a new one ([isNew]) is added at the end.
 * Kind 4 is the context panel's record-type switch as a settings change: the RecordKind [target]
 * is added to ContextSettings.kinds when [isNew] (switched on), else removed.
 */
class ReducerFunction(val isNew: Boolean, val target: Any, val kind: Int) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        val settings = value as ContextSettings
        val recordKind = target as RecordKind
        return settings.copy(kinds = if (isNew) settings.kinds + recordKind else settings.kinds - recordKind)
    }

    /**
     * A [json] that gives no rule, or one the validator refuses, shows its errors in [validation],
     * saves nothing and keeps the editor open. Otherwise the page saves the list and the editor closes.
     */
    fun saveRule(json: JSONObject, validation: TextView, host: Navigator) {
        val parsed = SmartRules.parseRule(0, json)
        val rule = parsed.rule
        if (rule == null || parsed.errors.isNotEmpty()) {
            validation.text = parsed.errors.take(3).joinToString("\n")
            return
        }
        save(rule)
        host.back()
    }

    /** Saves [rule] into the page's rules (ScreenActionTask's rule editor saves through this too). */
    fun save(rule: SmartRule) {
        val page = target as AssistSettingsPage
        val rules = ArrayList((page.state as RuleValidator).loadRules())
        val at = rules.indexOfFirst { it.id == rule.id }
        if (at >= 0) rules[at] = rule else rules.add(rule)
        page.saveRules(if (isNew) "Rule added." else "Rule saved.", rules)
    }
}
