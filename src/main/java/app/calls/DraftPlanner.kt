package app.calls

import org.json.JSONArray

/**
 * Reads the latest records of [type] matching [domain] (in [order], null for Odoo's own) with
 * their id, name and the phone fields of [flags] that this Odoo has ([supported]), through
 * [lookup]'s source; as many as the number index keeps of a model.
 */
class DraftPlanner(
    val lookup: CallLookup,
    val type: ResultKind,
    val domain: JSONArray,
    val flags: FlagSet,
    val order: String?,
    val supported: Set<String>,
) : () -> Any? {
    override fun invoke(): Any? {
        val fields = listOf("id") + (listOf("name") + flags.fields).filter { it in supported }
        return lookup.source.postBatch(type.model, domain, fields, PER_MODEL, order)
    }

    companion object {
        /** The records a model gives the number index (CallIndexer reads 50). */
        const val PER_MODEL = 50
    }
}
