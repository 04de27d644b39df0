/*
 * Immutable property description: type, label, selection, tags, related model and domain, plus its
 * current value.
 */
package app.domain2

data class PropVal(
    val name: String,
    val type: String,
    val label: String,
    val selection: List<Pair<String, String>>,
    val tags: List<Pair<String, String>>,
    val comodel: String?,
    val domain: String?,
    val value: Any?
) {
    /**
     * Copies every other field unchanged.
     */
    fun withValue(newValue: Any?): PropVal {
        return PropVal(name, type, label, selection, tags, comodel, domain, newValue)
    }
}
