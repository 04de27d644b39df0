package app.activity2

/** A comparator on My day items by their time, which SortComparator chains its tiebreaks onto. */
typealias TodayTimeComparator = Comparator<Any?>
