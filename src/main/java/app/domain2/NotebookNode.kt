package app.domain2

/** A notebook; only its pages that hold something are kept. */
class NotebookNode(val pages: List<PageNode>) : FormNode()
