package core

import app.odoo.sync.RecordSearcher

/**
 * Reads the names of the tags [ids] of [model]'s records from [tagModel]; the result is the pair
 * ("tags:" + model, rows of id and name) that RecordSearcher looks up by that key.
 */
class TagFetch(
    private val model: String,
    private val searcher: RecordSearcher,
    private val tagModel: String,
    private val ids: List<String>,
) : () -> Any? {
    override fun invoke(): Any? = Pair("tags:$model", searcher.fetchOrLog(tagModel) {
        searcher.session.session.read(tagModel, ids.mapNotNull { it.toIntOrNull() }, listOf("name"))
    })
}
