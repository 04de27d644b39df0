package app.ui

/** Shows ([visible]) or hides the field [name] of [page]'s record type. */
class FieldToggle(val page: FieldVisibilityPage, val visible: Boolean, val name: String) :
    (Map<String, Set<String>>) -> Map<String, Set<String>> {
    override fun invoke(hidden: Map<String, Set<String>>): Map<String, Set<String>> {
        val fields = hidden[page.model].orEmpty()
        return hidden + (page.model to if (visible) fields - name else fields + name)
    }
}
