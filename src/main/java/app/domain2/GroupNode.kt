package app.domain2

/** A group element with its title and its parsed children. */
class GroupNode(val label: String, val invisible: String?, val children: List<FormNode>) : FormNode() {
    /** [label] under the name the group renderer (LoginTask 0) reads. */
    @JvmField val title: String = label

    /** [children] as the list the group renderer hands to FormBuilder.addItems. */
    @JvmField val items: ArrayList<FormNode> = ArrayList(children)
}
