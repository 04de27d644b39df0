package app.util

/** The innermost level of a registered encoder chain, with its field tag. */
class IndexedEntry(val tag: Int)
