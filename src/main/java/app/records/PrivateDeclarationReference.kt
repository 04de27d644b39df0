package app.records

/** A reference to another record ([target]); sort keys rank it by the target's id. */
data class PrivateDeclarationReference(val target: Target) {
    /** The referenced record: its [id] and display [name]. */
    data class Target(val id: Int, val name: String)
}
