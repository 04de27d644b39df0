package app.dispatch

import app.rules.RuleOutcome
import overlay.ContextToolbarOverlay

/**
 * A capture form that the smart rules filled (ActionRunner's kinds 0 and 1 undo a fired rule and
 * run a rule's type suggestion): [host] shows its notes, [evaluator] holds what the rules set,
 * [actions] runs a suggestion, [render] redraws the form and [onChange] tells its listeners.
 */
class RuleFormPanel(
    @JvmField val host: ContextToolbarOverlay,
    @JvmField val evaluator: RuleEvaluator,
    @JvmField val actions: SuggestionActions,
    private val redraw: () -> Unit,
    private val changed: () -> Unit,
) {
    fun render() = redraw()

    fun onChange() = changed()
}

/** Runs a rule's suggestion: [type] is the record type the rule suggests to create instead. */
fun interface SuggestionActions {
    fun run(type: String)
}

/**
 * The form's field values as [outcome] set them; [userSet] holds the fields the user edited since.
 */
class RuleEvaluator(
    @JvmField val outcome: RuleOutcome,
    @JvmField val values: MutableMap<String, Any>,
    @JvmField val userSet: MutableSet<String>,
) {
    /**
     * Takes back the values rule [ruleId] set, except the fields the user edited since; returns
     * the names of those kept fields.
     */
    fun undoRule(ruleId: String): List<String> {
        val kept = ArrayList<String>()
        for ((key, ref) in outcome.setBy) {
            if (ref.id != ruleId) continue
            if (userSet.contains(key)) kept.add(key) else values.remove(key)
        }
        return kept
    }

    /** The name of the fired rule [ruleId], or the id when no fired rule has it. */
    fun ruleName(ruleId: String): String = outcome.fired.firstOrNull { it.id == ruleId }?.name ?: ruleId
}
