package app.sort

/** A comparator built from sort keys (compareBy): the first key that differs decides. */
typealias SortKeyComparator = Comparator<Any?>
