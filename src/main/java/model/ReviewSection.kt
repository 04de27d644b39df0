package model

/** One titled block of the save review: label and value rows. */
data class ReviewSection(val title: String, val rows: List<Pair<String, String>>)
