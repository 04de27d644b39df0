package core

import app.odoo.sync.CtxRecord
import app.odoo.sync.RecordSearcher

/**
 * One key of the record orderings RecordSearcher builds, applied after [next] finds two records
 * equal (kind 11 is the first key: [next] is then the searcher whose match rank it compares).
 * 7: soonest deadline first, records without one last; 8: record kind in declaration order;
 * 9: most recently written first; 10 and 12: title; 11: match rank; 13: open records first.
 */
class RecordOrder(private val kind: Int, private val next: Any) : Comparator<CtxRecord> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: CtxRecord, b: CtxRecord): Int {
        if (kind == 11) {
            val searcher = next as RecordSearcher
            return searcher.matchRank(a).compareTo(searcher.matchRank(b))
        }
        val first = (next as Comparator<CtxRecord>).compare(a, b)
        if (first != 0) return first
        return when (kind) {
            7 -> a.deadline.ifEmpty { "\uffff" }.compareTo(b.deadline.ifEmpty { "\uffff" })
            8 -> a.kind.ordinal.compareTo(b.kind.ordinal)
            9 -> b.writeDate.compareTo(a.writeDate)
            13 -> b.open.compareTo(a.open)
            else -> a.title.compareTo(b.title, ignoreCase = true)
        }
    }
}
