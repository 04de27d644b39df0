package app.activity3

/**
 * hint is not stored; only label, detail and action are properties.
 */
class PlanLabel(val label: String, hint: String?, val detail: String?, val action: LabelAction?)
