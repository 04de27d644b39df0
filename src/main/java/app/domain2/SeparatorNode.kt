package app.domain2

/** A separator line, with its optional title. */
class SeparatorNode(val text: String, val invisible: String?) : FormNode()
