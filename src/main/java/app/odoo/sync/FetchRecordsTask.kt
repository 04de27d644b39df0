package app.odoo.sync

import org.json.JSONArray
import outbox.DraftUtils.jsonArray

/** Runs one record search for a [RecordKind] on the model described by [spec].
 *
 * With [mode] 0, [terms] is the whole domain. Otherwise [terms] holds
 * partner ids, matched against the spec's `partner` field and joined
 * with the kind's extra domain.
 */
class FetchRecordsTask(
    private val loader: RecordSearcher,
    private val spec: JsonFieldMap,
    private val terms: JSONArray,
    private val kind: RecordKind,
    private val limit: Int,
    private val mode: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        val source = loader.session
        val model = spec.modelName
        return when (mode) {
            0 -> source.postBatch(
                model, terms, loader.readFields(kind, spec), limit, loader.sortOrder(kind, spec),
            )
            else -> {
                // listOfNotNull drops a null extra domain, so the partner clause can stand alone.
                // The `!!` throws if the spec has no partner field.
                val parts = listOfNotNull(
                    jsonArray(jsonArray(spec.getKey("partner")!!, "in", terms)),
                    loader.extraDomain(kind, spec),
                )
                // Flatten the domain parts into one domain.
                val domain = JSONArray()
                // Terms are appended in order with no operator, which Odoo reads as AND. For
                // example, [[p,"in",[7]]] plus [[s,"=","open"]] becomes
                // [[p,"in",[7]],[s,"=","open"]].
                for (part in parts) {
                    for (i in 0 until part.length()) {
                        domain.put(part.get(i))
                    }
                }
                source.postBatch(
                    model, domain, loader.readFields(kind, spec), limit, loader.sortOrder(kind, spec),
                )
            }
        }
    }
}
