package app.calls

import app.odoo.sync.CtxRecord

/**
 * Each kind casts delegate to one fixed type and applies its own tiebreak only when that delegate
 * returns 0. A delegate or element of any other type throws ClassCastException on the first
 * comparison.
 */
class SortComparator(
    val kind: Int,
    val delegate: Any
) : Comparator<Any> {

    override fun compare(a: Any?, b: Any?): Int {
        return when (kind) {
            22 -> {
                val order = delegate as List<*>
                // Match types follow their position in the delegate list. A type missing from the
                // list gets index -1 and sorts before every listed type.
                compareValues(order.indexOf((a as CtxRecord).matchType), order.indexOf((b as CtxRecord).matchType))
            }
            else -> 0
        }
    }
}
