package app.activity3

/**
 * A footer button: its label, its method name (hint, not stored), its invisible expression and
 * what it does.
 */
class PlanLabel(val label: String, hint: String?, val invisible: String?, val action: ButtonAction?)
