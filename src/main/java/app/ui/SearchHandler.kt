/*
 * Answers a query by searching the editor's field on the index's comodel, or reports an empty list
 * at once when there is no comodel.
 */
package app.ui

import app.domain2.PropVal

internal class SearchHandler(
    private val index: PropVal,
    private val field: FieldListEditor,
    val variant: Int
) : Function2<String, Function1<List<Pair<Int, String>>, Unit>, Unit> {
    override fun invoke(query: String, onResult: (List<Pair<Int, String>>) -> Unit) {
        val m = index.comodel
        when {
            m != null -> field.field(m, query, onResult)
            else -> onResult(emptyList())
        }
    }
}
