package app.calls

import app.assist.state.TextSpan
import odoo.ActivityItem

/**
 * The kinds of [PropertyMapper] that no caller builds, moved here unchanged so PropertyMapper
 * compiles without the members they read (B-odoo's ActivityItem, TextSpan's outerEnd/partCount).
 */
class PropertyMapper2(val kind: Int) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            15 -> return !(p1 as ActivityItem).overdue
            16 -> return (p1 as ActivityItem).dueText
            28 -> {
                val span = (p1 as Pair<*, *>).second as TextSpan
                // Integer division, with max(1, …) guarding against a partCount of 0. outerEnd 20,
                // end 10 and partCount 3 give 3.
                return (span.outerEnd - span.end) / Math.max(1, span.partCount)
            }
        }
        return Unit
    }
}
