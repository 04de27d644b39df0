package app.events

import app.filter.DashState

/** An insights state change by [kind]: 8 sets whether the totals take every company together ([value]). */
class TwoArg(private val kind: Int, private val value: Any?) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        8 -> (p1 as DashState).copy(allCompanies = value as Boolean)
        else -> throw IllegalArgumentException("kind $kind")
    }
}
