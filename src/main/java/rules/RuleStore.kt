package rules

import app.rules.RuleValidator
import app.rules.SmartRule

/** The saved smart rules. */
class RuleStore(val validator: RuleValidator) {
    fun rules(): List<SmartRule> = validator.loadRules()
}
