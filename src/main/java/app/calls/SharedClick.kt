package app.calls

/**
 * A chip click of the note composer, picked by [kind]. Kind 9 takes [item] (an ActivityTypeOpt) as
 * the custom activity's type and redraws the type and assignee chips.
 */
class SharedClick(
    private val composer: NoteComposer,
    private val kind: Int,
    private val item: Any?,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            9 -> {
                val model = composer.model
                model.followUp = model.followUp.copy(type = item as ActivityTypeOpt)
                composer.populateTypesAndAssignees()
            }
        }
    }
}
