package app.odoo.model

/**
 * A way out of an open record that is not a stage change (won, lost, refused, cancelled), as the
 * context panel offers it; [destructive] ones are shown in the danger colour. [loading]: the outcome
 * asks for a reason (lost, refused), so the reasons are loaded before it is applied.
 */
data class OutcomeAction(val kind: OutcomeKind, val label: String, val destructive: Boolean) {
    val loading: Boolean get() = kind == OutcomeKind.LOST || kind == OutcomeKind.REFUSED
}
