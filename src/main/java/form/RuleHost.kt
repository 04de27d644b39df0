package form

import rules.RuleSession

/** A form that runs field rules: its rule session (null when none) and changed() after a rule set a value. */
interface RuleHost {
    fun session(): RuleSession?
    fun changed()
}
