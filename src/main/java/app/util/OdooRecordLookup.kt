package app.util

import app.capture.model.OdooClient
import app.company.CompanyContext
import org.json.JSONArray
import org.json.JSONObject

/** Reads single Odoo records by (model, id): company and phone lookups. */
object OdooRecordLookup {

    /**
     * Null when the call throws or nothing matches; the query fetches at most one row, using the
     * context from CompanyContext.allScopeJson().
     */
    fun searchReadRecord(client: OdooClient, model: String, id: Int, fields: List<String>): JSONObject? = runCatching {
        val domain = JSONArray().put(JSONArray().put("id").put("=").put(id))
        val response = client.searchRead(model, domain, fields, 1, order = null, context = CompanyContext.allScopeJson())
        response.optJSONObject(0)
    }.getOrNull()

    /**
     * Odoo sends company_id as an [id, name] array; a missing record, an empty field or any
     * exception all give (0, "").
     */
    fun fetchCompany(client: OdooClient, model: String, id: Int): Pair<Int, String> = runCatching {
        val record = searchReadRecord(client, model, id, fields = listOf("company_id")) ?: return Pair(0, "")
        val companyField = record.optJSONArray("company_id")
        if (companyField != null && companyField.optInt(0) > 0) {
            Pair(companyField.optInt(0), companyField.optString(1))
        } else {
            Pair(0, "")
        }
    }.getOrDefault(Pair(0, ""))

    /**
     * If a query fails, the next asks for fewer fields, so partner_id can still be read when a
     * phone field is rejected.
     */
    fun fetchPartnerPhone(client: OdooClient, model: String, id: Int): String = runCatching {
        // First try: Common phone fields and partner_id on the record itself.
        var record = searchReadRecord(client, model, id, fields = listOf("mobile", "phone", "partner_id"))
            ?: searchReadRecord(client, model, id, fields = listOf("phone", "partner_id"))
            ?: searchReadRecord(client, model, id, fields = listOf("partner_id"))  // Minimal fallback

        // Try to get phone from the record itself
        val directPhone = pickPhoneNumber(record?.optString("mobile"), record?.optString("phone"))
        if (directPhone.isNotEmpty()) return directPhone

        // For models other than res.partner, try to get the phone from the linked partner
        if (model != "res.partner") {
            // partner_id arrives as [id, name]; a false or absent value gives 0.
            val partnerId = record?.optJSONArray("partner_id")?.optInt(0) ?: 0
            if (partnerId <= 0) return ""  // No partner link

            // Query the linked partner's phone fields
            val partnerRecord = searchReadRecord(client, "res.partner", partnerId, fields = listOf("mobile", "phone"))

            return pickPhoneNumber(partnerRecord?.optString("mobile"), partnerRecord?.optString("phone"))
        }

        ""  // res.partner has no phone (already checked above)
    }.getOrDefault("")

    /** Returns the first candidate that is not blank, not "false" and has at least 6 digits, trimmed; else "". */
    fun pickPhoneNumber(vararg candidates: String?): String {
        // optString turns a JSON false into "false", so that text counts as empty.
        fun looksUseful(it: String?) =
                it != null && !it.isBlank() && it != "false" && it.count { c -> c.isDigit() } >= 6

        // Digits are counted anywhere, so "12-34-56" qualifies; only the chosen value is trimmed.
        return candidates.firstOrNull(::looksUseful)?.trim().orEmpty()
    }
}
