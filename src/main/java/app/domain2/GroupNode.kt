package app.domain2

/** A group element with its title and its parsed children. */
class GroupNode(val label: String, val invisible: String?, val children: List<FormNode>) : FormNode()
