package app.ui

class FieldUpdater(
    private val selection: RuleEditor,
    private val variant: Int
) : Function1<String, Unit> {
    override fun invoke(search: String) {
        // Variant 0 sets the type suggestion. Any other value sets the priority.
        when (variant) {
            0 -> selection.suggestType = search
            else -> selection.priority = search
        }
    }
}
