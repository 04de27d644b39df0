package app.assist.state

/** A comparator on scores (compareBy on the score), which SortComparator chains its tiebreaks onto. */
typealias ScoreComparator = Comparator<Any?>
