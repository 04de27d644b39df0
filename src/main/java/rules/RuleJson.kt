package rules

import app.rules.SmartRule
import app.rules.SmartRules
import org.json.JSONArray

/** Smart rules as JSON, one object per rule. */
object RuleJson {
    fun toJson(rules: List<SmartRule>): JSONArray {
        val array = JSONArray()
        for (rule in rules) array.put(SmartRules.ruleToJson(rule))
        return array
    }
}
