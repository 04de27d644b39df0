package app.assist.state

/** A link on the screen text: the span from [start] to [end] links to [url]. */
class TextMark(val start: Int, val end: Int, val url: String)
