package app.bubble

/** How the bubble shows: fully, as a slim tab at the edge, or not at all. */
enum class Visibility { VISIBLE, EDGE_TAB, HIDDEN }
