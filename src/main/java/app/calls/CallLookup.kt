package app.calls

import app.capture.model.ApiException
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils.jsonArray

/**
 * Looks a phone number or a name up in Odoo through [source]: each model of
 * [PhoneSearch.SEARCH_MODELS] that this Odoo has is searched, and every record found becomes a
 * [LookupMatch].
 */
class CallLookup(val source: LookupSource) {

    // ---- The call form's role (OdooHelper2's form callbacks): its label, the values set so far and
    // the parser of its declared settings.
    var parser: Any? = null
    var title: String = ""
    private val formValues = LinkedHashMap<String, Any?>()

    fun label(): String = title

    fun values(): Map<String, Any?> = LinkedHashMap(formValues)

    /** Values given later replace earlier ones with the same key. */
    fun applyValues(values: Map<String, Any?>) {
        formValues.putAll(values)
    }

    /** One note per model that could not be searched; empty when every search ran. */
    val problems = LinkedHashSet<String>()

    /** The phone fields of each kind of record, as [PhoneSearch.SEARCH_MODELS] lists them. */
    val flagSets: List<FlagSet> = PhoneSearch.SEARCH_MODELS.map { info ->
        FlagSet(ResultKind.values().first { it.model == info.label }, info.entries.filterIsInstance<String>())
    }

    /** The field names of [model], or null when this Odoo lacks it. */
    fun availableFields(model: String): Set<String>? = source.lookupKeys(model)

    /** Runs [task]; a refusal from Odoo is noted under [label] in [problems] and gives null. */
    fun guarded(label: String, task: () -> Any?): Any? = try {
        task()
    } catch (e: ApiException) {
        problems += label + ": " + SimSupport.errorMessage(e)
        null
    }

    /** The number lookup of this source. */
    val lookup: Any get() = PhoneLookup(this)

    fun lookup(number: String): LookupResult {
        val phone = PhoneNumbers.parseNumber(number) ?: return LookupResult(number, LookupStatus.UNKNOWN_NUMBER)
        val pattern = PhoneNumbers.toSearchPattern(phone)
        val matches = ArrayList<LookupMatch>()
        for (info in PhoneSearch.SEARCH_MODELS) {
            searchModel(info) { available ->
                // Only phone fields this Odoo has; a model without any is skipped.
                val fields = info.entries.filterIsInstance<String>().filter { it in available }
                if (fields.isNotEmpty()) {
                    val ids = PhoneSearch.findMatchingIds(source, info, phone, pattern, ArrayList(fields)).second
                    if (ids.isNotEmpty()) matches += readMatches(info.label, available, jsonArray(jsonArray("id", "in", JSONArray(ids))), ids.size)
                }
            }
        }
        val status = if (matches.isEmpty()) LookupStatus.NOT_FOUND else LookupStatus.FOUND
        return LookupResult(number, status, matches, problems = problems.toList())
    }

    /** Records whose name contains [name], at most five per model. */
    fun findMatches(name: String): List<LookupMatch> {
        val matches = ArrayList<LookupMatch>()
        for (info in PhoneSearch.SEARCH_MODELS) {
            searchModel(info) { available ->
                if ("name" in available) matches += readMatches(info.label, available, jsonArray(jsonArray("name", "ilike", name.trim())), 5)
            }
        }
        return matches
    }

    /** Runs [search] with the model's field names; a missing model is skipped, a refused one noted. */
    private fun searchModel(info: LookupInfo, search: (Set<String>) -> Unit) {
        try {
            val available = source.lookupKeys(info.label) ?: return
            search(available)
        } catch (e: ApiException) {
            problems += info.detail + ": " + SimSupport.errorMessage(e)
        }
    }

    /**
     * The number index: the latest [perModel] records with a phone number in each model, as found
     * lookups keyed by the number as Odoo stores it (one result can hold several records).
     */
    fun index(perModel: Int): LinkedHashMap<String, LookupResult> {
        val found = LinkedHashMap<String, ArrayList<LookupMatch>>()
        for (info in PhoneSearch.SEARCH_MODELS) {
            searchModel(info) { available ->
                val fields = info.entries.filterIsInstance<String>().filter { it in available }
                if (fields.isNotEmpty()) {
                    val domain = JSONArray()
                    // Prefix OR over the phone fields: any one of them set.
                    repeat(fields.size - 1) { domain.put("|") }
                    fields.forEach { domain.put(jsonArray(it, "!=", false)) }
                    val order = if ("write_date" in available) "write_date desc" else null
                    val rows = source.postBatch(info.label, domain, listOf("id") + fields + wantedFields(available), perModel, order)
                    for (i in 0 until rows.length()) {
                        val row = rows.getJSONObject(i)
                        val match = toMatch(info.label, row)
                        fields.map { text(row, it) }.filter { PhoneNumbers.parseNumber(it) != null }.distinct()
                            .forEach { found.getOrPut(it) { ArrayList() }.add(match) }
                    }
                }
            }
        }
        return found.mapValuesTo(LinkedHashMap()) { (number, matches) -> LookupResult(number, LookupStatus.FOUND, matches) }
    }

    private fun wantedFields(available: Set<String>): List<String> = listOf(
        "name", "partner_name", "partner_id", "stage_id", "expected_revenue", "company_currency",
        "user_id", "activity_summary", "active", "write_date", "company_id",
    ).filter { it in available }

    private fun readMatches(model: String, available: Set<String>, domain: JSONArray, limit: Int): List<LookupMatch> {
        val rows = source.postBatch(model, domain, listOf("id") + wantedFields(available), limit, null)
        return (0 until rows.length()).map { i -> toMatch(model, rows.getJSONObject(i)) }
    }

    /** One record row as a match. */
    private fun toMatch(model: String, row: JSONObject): LookupMatch {
        val kind = ResultKind.values().first { it.model == model }
        val title = text(row, "name")
        val company = row.optJSONArray("company_id")
        return LookupMatch(
            kind = kind,
            recordId = row.getInt("id"),
            // The person or company behind the record; a contact is its own name.
            name = text(row, "partner_name").ifEmpty { row.optJSONArray("partner_id")?.optString(1).orEmpty() }.ifEmpty { title },
            title = title,
            stage = row.optJSONArray("stage_id")?.optString(1).orEmpty(),
            revenue = row.optDouble("expected_revenue").takeIf { !it.isNaN() && it > 0.0 },
            currency = row.optJSONArray("company_currency")?.optString(1).orEmpty(),
            owner = row.optJSONArray("user_id")?.optString(1).orEmpty(),
            // A contact is its own partner.
            partnerId = if (kind == ResultKind.CONTACT) row.getInt("id") else row.optJSONArray("partner_id")?.optInt(0) ?: 0,
            nextActivity = text(row, "activity_summary"),
            open = row.optBoolean("active", true),
            writeDate = text(row, "write_date"),
            companyId = company?.optInt(0) ?: 0,
            companyName = company?.optString(1).orEmpty(),
        )
    }

    /** A text field's value; "" for an empty (false) or missing one. */
    private fun text(row: JSONObject, field: String): String {
        val value = row.opt(field)
        return if (value == null || value == JSONObject.NULL || value == false) "" else value.toString()
    }
}
