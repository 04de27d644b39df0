/*
 * Maps a key to text: kinds 0 and 1 first try a matching row's label, then fall back to formState.
 */
package app.ui

class FieldValueLookup(
    private val owner: FormView,
    private val kind:  Int
) : (String) -> String? {
    override fun invoke(key: String): String? = when (kind) {

        0, 1 -> owner.rows.firstOrNull { it.node.key == key }
            ?.let { owner.labelFor(it) }
            ?: owner.formState.resolve(key)
        else -> owner.formState.resolve(key)
    }
}
