package app.ui

/** Items picked or dropped together in the browse list (IconOverrides kind 1 adds or removes them all). */
class SelectionBatch(val items: List<Any?>)
