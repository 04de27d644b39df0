package app.domain2

/**
 * Only tag, prefix and children are readable properties; prefix may be null.
 */
class ChildrenNode(extra1: String, extra2: String, val tag: String, val prefix: String?, val children: List<FormNode>) : FormNode()
