package app.assist.state

/**
 * A normalized link and its [index].
 */
class Link(val index: Int, val url: String, context: String)
