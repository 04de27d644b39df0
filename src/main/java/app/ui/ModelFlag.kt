package app.ui

/** Shows ([visible]) or hides the record type [name] as a whole. */
class ModelFlag(val visible: Boolean, val name: String) : (Map<String, Set<String>>) -> Map<String, Set<String>> {
    override fun invoke(hidden: Map<String, Set<String>>): Map<String, Set<String>> {
        val models = hidden[""].orEmpty()
        return hidden + ("" to if (visible) models - name else models + name)
    }
}
