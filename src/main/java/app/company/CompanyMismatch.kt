package app.company

import app.capture.model.IdNameRecord
import app.capture.model.OdooModels
import app.capture.model.SessionManager
import org.json.JSONArray

/** Picked form values whose record belongs to another company than the one the capture goes to. */
object CompanyMismatch {

    /** The form field a value was picked in. */
    class PickedField(val name: String, val label: String)

    /** [record] picked in [field] belongs to company [companyId] ([companyName]). */
    class Pick(val field: PickedField, val record: IdNameRecord, val companyId: Int, val companyName: String)

    /**
     * Reads the company of each picked record of form [draftKey] (a model id) and returns those set to
     * another company than [companyId]; a record shared by all companies (no company) stays.
     * A record whose company cannot be read is kept as it is.
     */
    @JvmStatic
    fun findForeign(draftKey: String, picks: Map<String, IdNameRecord?>, companyId: Int, companies: CompanyProfile): List<Pick> {
        val info = runCatching { OdooModels.findModel(draftKey) }.getOrNull() ?: return emptyList()
        val client = SessionManager.instance.client()
        val foreign = ArrayList<Pick>()
        for ((name, record) in picks) {
            if (record == null) continue
            val spec = info.fields.firstOrNull { it.id == name } ?: continue
            val model = spec.model ?: continue
            val company = runCatching {
                client.read(model, listOf(record.recordId), listOf("company_id")).optJSONObject(0)?.opt("company_id") as? JSONArray
            }.getOrNull() ?: continue
            val owner = company.optInt(0)
            if (owner > 0 && owner != companyId) {
                val ownerName = company.optString(1).ifBlank { companies.displayName(owner) }
                foreign.add(Pick(PickedField(name, spec.label), record, owner, ownerName))
            }
        }
        return foreign
    }

    /** One line per pick: which value belongs to which company instead of [companyName]. */
    @JvmStatic
    fun describe(companyName: String, picks: List<Pick>): String = picks.joinToString("\n") {
        "${it.field.label.ifBlank { it.field.name }} \"${it.record.name}\" belongs to ${it.companyName}, not $companyName"
    }
}
