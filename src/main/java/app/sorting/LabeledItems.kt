package app.sorting

import app.shortcut2.DefaultValue

/**
 * A new-record card: the models it may open (the first one the menu shows wins), its label, and
 * the field defaults it fills in.
 */
class LabeledItems(val items: List<String>, val label: String, val metadata: Map<String, DefaultValue>) : ListResult()
