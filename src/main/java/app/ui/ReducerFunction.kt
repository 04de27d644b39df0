package app.ui

import android.widget.TextView
import app.rules.RuleValidator
import app.rules.SmartRules
import org.json.JSONObject

/**
 * The rule editor's store: kind 2 saves into the rules of the AssistSettingsPage [target]. An
 * edited rule replaces the stored rule with its id; a new one ([isNew]) is added at the end.
 */
class ReducerFunction(val isNew: Boolean, val target: Any, val kind: Int) {

    /**
     * A [json] that gives no rule shows its errors in [validation] and saves nothing. Otherwise the
     * page saves the list (and reports any problem itself) and the editor closes.
     */
    fun saveRule(json: JSONObject, validation: TextView, host: Navigator) {
        val page = target as AssistSettingsPage
        val parsed = SmartRules.parseRule(0, json)
        val rule = parsed.rule
        if (rule == null) {
            validation.text = parsed.errors.take(3).joinToString("\n")
            return
        }
        val rules = ArrayList((page.state as RuleValidator).loadRules())
        val at = rules.indexOfFirst { it.id == rule.id }
        if (at >= 0) rules[at] = rule else rules.add(rule)
        page.saveRules(if (isNew) "Rule added." else "Rule saved.", rules)
        host.back()
    }
}
