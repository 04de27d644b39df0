package app.sorting

/** One entry of a role's starter kit: a new-record card ([LabeledItems]) or a find step. */
sealed class ListResult
