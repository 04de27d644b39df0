package app.ui

import app.rules.SmartRule

/** [rules] with [rule] switched on or off ([enabled]); the other rules stay as they are. */
class RuleToggle(val enabled: Boolean, val rules: List<*>, val rule: SmartRule) : () -> List<SmartRule> {
    override fun invoke(): List<SmartRule> = rules.map { (it as SmartRule).let { r -> if (r.id == rule.id) r.copy(enabled = enabled) else r } }
}
