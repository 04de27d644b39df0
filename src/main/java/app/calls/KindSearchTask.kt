package app.calls

import app.odoo.sync.CtxRecord
import app.odoo.sync.JsonFieldMap
import app.odoo.sync.RecordKind
import app.util.RecordMapper
import org.json.JSONArray

/**
 * One kind's search in a number lookup's second pass (ItemCollector): the [kind]'s records whose
 * phone or mobile matches [pattern] (=ilike) or whose partner is one of [partnerIds], newest write
 * first, at most 16, each tagged with what matched ("partner" or "phone").
 */
class KindSearchTask(
    val collector: ItemCollector,
    val kind: RecordKind,
    val schema: JsonFieldMap,
    val pattern: String,
    val partnerIds: List<*>,
    @Suppress("UNUSED_PARAMETER") mode: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        val terms = ArrayList<JSONArray>()
        for (field in listOfNotNull(schema.getKey("phone"), schema.getKey("mobile")).distinct()) {
            terms.add(JSONArray().put(field).put("=ilike").put(pattern))
        }
        val partnerField = schema.getKey("partner")
        if (partnerField != null && partnerIds.isNotEmpty()) {
            terms.add(JSONArray().put(partnerField).put("in").put(JSONArray(partnerIds)))
        }
        if (terms.isEmpty()) return emptyList<CtxRecord>()
        // Odoo's prefix notation: n terms joined by n - 1 leading "|".
        val domain = JSONArray()
        repeat(terms.size - 1) { domain.put("|") }
        terms.forEach { domain.put(it) }
        val order = schema.getKey("write")?.let { "$it desc, id desc" }
        val rows = collector.gateway.postBatch(schema.modelName, domain, null, 16, order)
        return (0 until rows.length()).map { i ->
            val row = rows.getJSONObject(i)
            val byPartner = schema.getIdAndName("partner", row)?.first?.let { it in partnerIds } == true
            RecordMapper.record(kind, schema, row, setOf(if (byPartner) "partner" else "phone"))
        }
    }
}
