package app.rules

import app.dispatch.OdooSyncHelper

/** The app's saved smart rules ([validator]'s); [submit] saves a change to them. */
class RuleEngine(private val validator: RuleValidator) {
    /** Saves the rules [change] gives; returns the problems found, none when they were saved. */
    fun submit(change: () -> List<SmartRule>): List<*> = OdooSyncHelper.parseRules(validator.runner, change())

    companion object {
        /** The rules of the app's rule settings, loaded once the rules page has opened. */
        fun current(): RuleEngine = RuleEngine(checkNotNull(RuleValidator.instance) { "The rules are not loaded." })
    }
}
