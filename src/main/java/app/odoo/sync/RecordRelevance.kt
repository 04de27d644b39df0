package app.odoo.sync

/** The first key of the found records' order: open records first, then those matched in more ways. */
class RecordRelevance : Comparator<CtxRecord> {
    override fun compare(a: CtxRecord, b: CtxRecord): Int {
        val open = b.open.compareTo(a.open)
        if (open != 0) return open
        return b.matchedBy.size.compareTo(a.matchedBy.size)
    }
}
