package error

/** A comparator on check results, which SortComparator chains its tiebreaks onto. */
typealias CheckComparator = Comparator<Any?>
