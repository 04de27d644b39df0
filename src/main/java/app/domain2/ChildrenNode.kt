package app.domain2

/**
 * A layout element (div, span, heading and the like) with its leading text as prefix.
 */
class ChildrenNode(val tag: String, val cssClass: String, val invisible: String?, val prefix: String, val children: List<FormNode>) : FormNode()
