package app.calls

import outbox.DraftUtils.jsonArray
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException

object PhoneSearch {

    /** Models searched by phone number, with their labels and phone fields. */
    val SEARCH_MODELS = listOf(
        LookupInfo(
            "res.partner",
            "Contacts",
            listOf("phone", "mobile", "phone_sanitized"),
        ),
        LookupInfo(
            "crm.lead",
            "Leads / opportunities",
            listOf("phone", "mobile", "phone_sanitized"),
        ),
        LookupInfo(
            "hr.applicant",
            "Applicants",
            listOf("partner_phone", "partner_mobile", "phone", "mobile"),
        ),
        LookupInfo(
            "helpdesk.ticket",
            "Tickets",
            listOf("partner_phone", "phone", "mobile"),
        ),
        LookupInfo(
            "project.task",
            "Tasks",
            listOf("partner_phone", "phone"),
        ),
    )

    /**
     * Searches [model] with an OR chain of `=ilike` conditions on [fields] and
     * keeps the records where one of those fields matches [phone].
     *
     * Returns a [Pair]:
     *   - first  = number of records returned by the search
     *   - second = list of record ids that match
     */
    @Throws(IOException::class, JSONException::class)
    fun findMatchingIds(
        source: LookupSource,
        model: LookupInfo,
        phone: ParsedPhone,
        query: String,
        fields: ArrayList<String>,
    ): kotlin.Pair<Int, ArrayList<Int>> {
        // Conditions use Odoo prefix notation, so n fields need n - 1 leading "|" operators. For 3
        // fields: ["|", "|", a, b, c], meaning a OR (b OR c).
        val domain = JSONArray()
        repeat(fields.size - 1) { domain.put("|") }
        for (field in fields) {
            domain.put(jsonArray(field, "=ilike", query))
        }

        val rows = source.postBatch(
            model.label,
            domain,
            listOf("id") + fields,
            40,
            null,
        )

        // The search uses case-insensitive equality, so rows are checked again against the parsed
        // phone to keep only true matches.
        val ids = ArrayList<Int>()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            val matched = fields.any {
                // A field that is absent, null or false gives null rather than its text, so
                // phoneNumbers never sees the string "false".
                val value = row.optString(it).takeIf { _ -> row.has(it) && !row.isNull(it) && row.get(it) != false }
                PhoneNumbers.matchesNumber(phone, value)
            }
            if (matched) ids.add(row.getInt("id"))
        }
        // First is every row returned, matched or not.
        return kotlin.Pair(rows.length(), ids)
    }
}
