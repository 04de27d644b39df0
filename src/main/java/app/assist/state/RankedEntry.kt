package app.assist.state

/** An entry sorted first by its [rank], then by the [order] it was found in. */
class RankedEntry(val rank: Int, val order: Int)
