package app.rules

import app.capture.model.IdNameRecord

/** How the rule record builder lists things: kind 6 a selection choice by its label, 7 a record by its name. */
class RuleFormatters(private val kind: Int) : (Any?) -> CharSequence {
    override fun invoke(item: Any?): CharSequence = when (kind) {
        6 -> (item as Pair<*, *>).second.toString()
        else -> (item as IdNameRecord).name
    }
}
