package app.domain2

/** One page of a notebook, with its tab text. */
class PageNode(val text: String, val invisible: String?, val children: List<FormNode>)
