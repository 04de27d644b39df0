package app.odoo.sync

/** A comparator on found records, which SortComparator chains its tiebreaks onto. */
typealias RecordComparator = Comparator<Any?>
