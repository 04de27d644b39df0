package app.calls

/** A multiple choice: the ids ticked so far, in ticking order, and the callback told of each change. */
class SelectionDialog(val onChange: (Set<Any?>) -> Unit) {
    val selected = LinkedHashSet<Any?>()
}
