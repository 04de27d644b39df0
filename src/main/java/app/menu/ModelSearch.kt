/*
 * Turns a parsed lookup into per-model search queries, and turns the returned JSON records into
 * ranked ModelRecord results. The modelSpecs table drives every step. _pickModels chooses the
 * models to search from what the LookupResult detected. _buildModelQueries then builds, for each
 * model, a domain of OR-joined clauses and the list of fields to read. _toModelRecord converts
 * each returned record into a titled summary with an exact-match flag, and _collectMatches merges
 * the per-search lists, drops duplicates and orders them by score. The per-model field description
 * (fieldsInfo) is optional throughout; when it is null, every listed field is assumed to exist.
 */
package app.menu

import app.format.Formats
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.regex.Pattern

object ModelSearch {
    /**
     * Spec per model, keyed by model name. _pickModels drops any model not listed here, and the
     * insertion order is the last tie-breaker in _collectMatches. Going by how the code reads
     * them: tags are the free-text fields, sorts the email fields, columns the phone fields,
     * groups the website fields, rows the code fields, filters the reference name fields, partial
     * the summary entries, refName the status field, extras the amount field and limits the fixed
     * clauses added to every domain.
     */
    @JvmField
    val modelSpecs: LinkedHashMap<String, DefaultedRequest> = linkedMapOf(
        "res.partner" to DefaultedRequest(id = "Contact", tags = kotlin.collections.listOf("complete_name", "name", "email", "ref"), sorts = java.util.Collections.singletonList("email"), columns = kotlin.collections.listOf("phone", "mobile"), groups = java.util.Collections.singletonList("website"), rows = java.util.Collections.singletonList(""), partial = kotlin.collections.listOf("email", "phone|mobile", "city")),
        "" to DefaultedRequest(id = "Lead/Opportunity", tags = kotlin.collections.listOf("name", "partner_name", "contact_name", "email_from"), sorts = java.util.Collections.singletonList("email_from"), columns = kotlin.collections.listOf("phone", "mobile"), groups = java.util.Collections.singletonList("website"), partial = kotlin.collections.listOf("partner_name|contact_name", "email_from", "phone|mobile"), refName = "stage_id", extras = "expected_revenue"),
        "sale.order" to DefaultedRequest(id = "Sales order", tags = kotlin.collections.listOf("name", "client_order_ref", "partner_id"), filters = kotlin.collections.listOf("name", "client_order_ref"), partial = kotlin.collections.listOf("partner_id", "date_order"), refName = "state", extras = "amount_total"),
        "purchase.order" to DefaultedRequest(id = "Purchase order", tags = kotlin.collections.listOf("name", "partner_ref", "partner_id"), filters = kotlin.collections.listOf("name", "partner_ref"), partial = kotlin.collections.listOf("partner_id", "date_order"), refName = "state", extras = "amount_total"),
        "account.move" to DefaultedRequest(id = "Invoice/Bill", tags = kotlin.collections.listOf("name", "ref", "payment_reference", "partner_id"), filters = kotlin.collections.listOf("name", "ref", "payment_reference"), partial = kotlin.collections.listOf("move_type", "partner_id", "invoice_date"), refName = "state", extras = "amount_total", limits = java.util.Collections.singletonList(Triple("move_type", "!=", "entry"))),
        "stock.picking" to DefaultedRequest(id = "Transfer", tags = kotlin.collections.listOf("name", "origin", "partner_id"), filters = kotlin.collections.listOf("name", "origin"), partial = kotlin.collections.listOf("partner_id", "origin", "scheduled_date"), refName = "state"),
        "mrp.production" to DefaultedRequest(id = "Manufacturing order", tags = kotlin.collections.listOf("name", "origin", "product_id"), filters = kotlin.collections.listOf("name", "origin"), partial = kotlin.collections.listOf("product_id", "origin"), refName = "state"),
        "project.task" to DefaultedRequest(id = "Task", tags = listOf("name"), partial = kotlin.collections.listOf("project_id", "partner_id"), refName = "stage_id"),
        "helpdesk.ticket" to DefaultedRequest(id = "Ticket", tags = kotlin.collections.listOf("name", "partner_name", "partner_email", "partner_id"), sorts = java.util.Collections.singletonList("partner_email"), columns = java.util.Collections.singletonList("partner_phone"), partial = kotlin.collections.listOf("partner_id|partner_name", "team_id"), refName = "stage_id"),
        "product.product" to DefaultedRequest(id = "Product", tags = kotlin.collections.listOf("name", "default_code", "barcode"), filters = kotlin.collections.listOf("default_code", "barcode"), exactFields = kotlin.collections.listOf("default_code", "barcode"), partial = java.util.Collections.singletonList("default_code"), extras = "list_price"),
        "hr.employee" to DefaultedRequest(id = "Employee", tags = kotlin.collections.listOf("name", "work_email"), sorts = java.util.Collections.singletonList("work_email"), columns = kotlin.collections.listOf("work_phone", "mobile_phone"), partial = kotlin.collections.listOf("job_title", "work_email", "department_id")),
        "hr.applicant" to DefaultedRequest(id = "Applicant", tags = kotlin.collections.listOf("partner_name", "name", "email_from"), sorts = java.util.Collections.singletonList("email_from"), columns = kotlin.collections.listOf("partner_phone", "partner_mobile"), partial = kotlin.collections.listOf("partner_name", "job_id"), refName = "stage_id"),
        "calendar.event" to DefaultedRequest(id = "Meeting", tags = listOf("name"), partial = kotlin.collections.listOf("start", "location")),
        "project.project" to DefaultedRequest(id = "Project", tags = listOf("name"), partial = kotlin.collections.listOf("partner_id", "user_id"))
    )

    /**
     * Model names in spec order; this is the default set to search and the final ranking
     * tie-breaker.
     */
    @JvmField
    val modelNames: List<String> = modelSpecs.keys.toList()

    /**
     * Field types a tags field must have to get a free-text clause in _buildModelQueries.
     */
    @JvmField
    val searchableTypes: List<String> = kotlin.collections.listOf("char", "text", "html", "", "selection")

    // Keeps the fields the model actually has and, when types are given, whose type is one of them.
    @JvmStatic
    fun _filterFieldsByType(fieldsInfo: JSONObject?, fields: List<String>, types: List<String>?): ArrayList<String> {
        val result = ArrayList<String>()
        for (field in fields) {
            if (fieldsInfo != null) {
                // A field missing from fieldsInfo is skipped. When fieldsInfo is null nothing is
                // checked, so every field passes in the given order; types set to null keeps any
                // field the model has.
                val info = fieldsInfo.optJSONObject(field) ?: continue
                if (types != null && info.optString("type") !in types) continue
            }
            result.add(field)
        }
        return result
    }

    /**
     * Its result is the value of every ilike and =ilike clause built below.
     */
    @JvmStatic
    fun _toSearchTerm(value: String): String = Regex("").replace(value) { "%" }

    /**
     * Trimmed, lower-cased text of a field, or empty when the field is missing, JSON null or
     * false; for example " Foo Bar " gives "foo bar" and the number 42 gives "42".
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun _readLowerFieldValue(field: String, value: JSONObject): String {
        if (value.has(field) && !value.isNull(field)) {
            val raw = value.get(field)
            if (raw != false) return raw.toString().trim().lowercase()
        }
        return ""
    }

    /**
     * One domain term as a three-element [field, operator, value] array.
     */
    @JvmStatic
    fun _makeDomainClause(field: String, operator: String, value: Any?): JSONArray = JSONArray().put(field).put(operator).put(value)

    /**
     * Groups are the result lists of several searches in search order, each in server order.
     */
    @JvmStatic
    fun _collectMatches(groups: ArrayList<List<ModelRecord>>, det: LookupResult, limit: Int): ArrayList<ModelRecord> {
        // The key is model plus id, so a record found by two searches keeps only its earliest
        // group and position.
        val seen = HashSet<String>()
        val ranked = ArrayList<IndexedMatch>()
        groups.forEachIndexed { groupIndex, records ->
            records.forEachIndexed { recordIndex, record ->
                // The same record may be found by several searches; keep its first hit only.
                if (seen.add("${record.model}:${record.id}")) {
                    ranked.add(IndexedMatch(record = record, groupIndex = groupIndex, recIndex = recordIndex))
                }
            }
        }

        // The scoring text is the raw query if present, otherwise the detected reference,
        // otherwise the whole text; _buildModelQueries uses the same order for searchValue.
        val key = det.query ?: det.modelInfo?.model ?: det.text
        for (c in ranked) c.score = SearchMatcher.matchScore(key, c.record.title)
        // Higher score comes first. Ties go to the earlier group, then the earlier position within
        // it, then the model's place in modelNames. For example, two records scoring 5, one at
        // group 0 position 3 and one at group 1 position 0, keep the group-0 record first.
        // take(limit) then cuts the list: 0 gives an empty list and a negative limit throws.
        val picked = ranked.sortedWith(
            compareByDescending<IndexedMatch> { it.score }
                .thenBy { it.groupIndex }
                .thenBy { it.recIndex }
                .thenBy { modelNames.indexOf(it.record.model) }
        ).take(limit)
        val records = ArrayList<ModelRecord>(picked.size)
        for (c in picked) records.add(c.record)
        return records
    }

    /** What [query] is taken for. */
    @JvmStatic
    fun detect(query: String?): LookupResult = LookupParser.parse(query)

    /**
     * resolveSearchModels, modelLabel and collectMatches forward to the underscore-prefixed
     * methods below; collectMatches first copies the groups into an ArrayList.
     */
    @JvmStatic
    fun resolveSearchModels(det: LookupResult, allowed: Collection<String>?): ArrayList<String> = _pickModels(det, allowed)

    @JvmStatic
    fun modelLabel(model: String?): String = _getModelLabel(model)

    @JvmStatic
    fun collectMatches(groups: List<List<ModelRecord>>, det: LookupResult, limit: Int): ArrayList<ModelRecord> =
        _collectMatches(ArrayList(groups), det, limit)

    /**
     * The spec's display id, else the model name itself, else empty for null: "sale.order" gives
     * "Sales order", while an unlisted "x.y" gives "x.y".
     */
    @JvmStatic
    fun _getModelLabel(model: String?): String = modelSpecs[model]?.id ?: (model ?: "")

    /**
     * Builds one ModelQuery per model chosen by _pickModels, in that order. A model missing from
     * fieldsByModel is handled as if it had no field info, so its fields go unchecked.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun _buildModelQueries(det: LookupResult, allowed: List<String>?, fieldsByModel: Map<String, JSONObject>): ArrayList<ModelQuery> {
        val text = det.text
        val modelInfo = det.modelInfo
        val query = det.query
        val models = _pickModels(det, allowed)
        val queries = ArrayList<ModelQuery>(models.size)
        for (model in models) {
            val fieldsInfo = fieldsByModel[model]
            val label = _getModelLabel(model)
            val spec = modelSpecs[model] ?: DefaultedRequest(id = model, tags = listOf("name"))
            val numberField = spec.numberField
            val emailFields = spec.sorts
            val codeFields = spec.rows
            val clauses = ArrayList<Any>()

            // The reference branches. One branch treats the reference as a record id: it adds
            // clauses only when the spec has idSearch and the text parses to an int from 1 to
            // Int.MAX_VALUE - 1, and it also matches numberField as text when the model has that
            // field. For a reference "12" this gives an id clause plus numberField = "12". The
            // other branch searches the name fields.
            if (modelInfo != null) {
                val reference = modelInfo.model
                if (modelInfo.kind == "") {
                    val recordId = reference.toIntOrNull()
                    if (spec.idSearch && recordId != null) {
                        if (recordId in 1 until Int.MAX_VALUE) {
                            clauses.add(_makeDomainClause("", "=", recordId))
                            if (numberField != null && (fieldsInfo == null || fieldsInfo.optJSONObject(numberField) != null)) {
                                clauses.add(_makeDomainClause(numberField, "=", recordId.toString()))
                            }
                        }
                    }
                } else {
                    // Filters left null falls back to name only, and only char or text fields are
                    // kept.
                    val nameFields = spec.filters ?: listOf("name")
                    for (field in _filterFieldsByType(fieldsInfo, nameFields, listOf("char", "text"))) {
                        clauses.add(_makeDomainClause(field, "ilike", _toSearchTerm(reference)))
                    }
                }
            }

            // =ilike matches the whole value case-insensitively unless the value carries
            // wildcards, while ilike matches a substring. So a full code needs the whole code
            // field to match, and a partial code (next block) only needs to appear inside it.
            val code = det.code
            if (code != null) {
                for (field in _filterFieldsByType(fieldsInfo, codeFields, listOf("char"))) {
                    clauses.add(_makeDomainClause(field, "=ilike", _toSearchTerm(code.value)))
                }
            }

            val partialCode = det.partialCode
            if (partialCode != null) {
                for (field in _filterFieldsByType(fieldsInfo, codeFields, listOf("char"))) {
                    clauses.add(_makeDomainClause(field, "ilike", _toSearchTerm(partialCode)))
                }
            }

            // Each email field gets an exact-address clause. Unless the domain is public, it also
            // gets a "%@" plus domain clause, so any address at the same organisation matches too.
            val email = det.email
            if (email != null) {
                for (field in _filterFieldsByType(fieldsInfo, emailFields, listOf("char"))) {
                    clauses.add(_makeDomainClause(field, "=ilike", _toSearchTerm(email.address)))
                    if (!email.isPublicDomain) {
                        clauses.add(_makeDomainClause(field, "=ilike", "%@" + _toSearchTerm(email.domain)))
                    }
                }
            }

            // Numbers with fewer than 7 digits add no phone clause. With 1234567 the pattern is
            // %1%2%3%4%5%6%7%, which also matches "123-45 67".
            val phone = det.phone
            if (phone != null) {
                val digits = phone.digits
                if (digits.length >= 7) {
                    for (field in _filterFieldsByType(fieldsInfo, spec.columns, listOf("char"))) {
                        // Allow any formatting between the digits.
                        val pattern = digits.toCharArray().joinToString("%")
                        clauses.add(_makeDomainClause(field, "=ilike", "%$pattern%"))
                    }
                }
            }

            // The host is matched inside the website fields and as the domain part of the email
            // fields, so a contact whose email is at that host is found as well.
            val website = det.website
            if (website != null) {
                val host = website.host
                for (field in _filterFieldsByType(fieldsInfo, spec.groups, listOf("char"))) {
                    clauses.add(_makeDomainClause(field, "ilike", _toSearchTerm(host)))
                }
                for (field in _filterFieldsByType(fieldsInfo, emailFields, listOf("char"))) {
                    clauses.add(_makeDomainClause(field, "=ilike", "%@" + _toSearchTerm(host)))
                }
            }

            // Free text runs only for a raw query or a plain-text lookup, is cut to 100
            // characters, and only searches tags fields whose type is in searchableTypes.
            if (query != null || det.kind == "text") {
                val searchText = (query ?: text).take(100)
                var textFields = _filterFieldsByType(fieldsInfo, spec.tags, searchableTypes)
                // "complete_name" already covers "name".
                if (textFields.contains("complete_name") && textFields.contains("name")) {
                    textFields = textFields.filterTo(ArrayList()) { it != "name" }
                }
                for (field in textFields) {
                    clauses.add(_makeDomainClause(field, "ilike", _toSearchTerm(searchText)))
                }
            }

            // A null domain means nothing in the lookup applied to this model.
            val domain: JSONArray?
            if (clauses.isEmpty()) {
                domain = null
            } else {
                domain = JSONArray()
                // Limits that exist on the model go first, outside the OR block. Top-level domain
                // terms are ANDed, so a limit restricts every alternative. For account.move with
                // three clauses the domain is [move_type != entry, "|", "|", c1, c2, c3].
                val limits = spec.limits.filter { fieldsInfo == null || fieldsInfo.optJSONObject(it.first) != null }
                for (limit in limits) {
                    domain.put(_makeDomainClause(limit.first, limit.second, limit.third))
                }
                // Domains use prefix notation: n terms are joined by n - 1 leading OR operators.
                val terms: List<Any> = if (clauses.size > 1) List(clauses.size - 1) { "|" } + clauses else clauses
                for (term in terms) domain.put(term)
            }

            val knownSpec = modelSpecs[model]
            // A LinkedHashSet keeps first-insertion order and drops repeats, so display_name is
            // always first. Summary parts, status, amount and detail come next, then the other
            // spec field lists, numberField, and company_id when the model has it. Models without
            // a spec only request display_name and possibly company_id.
            val fields = LinkedHashSet<String>()
            fields.add("display_name")
            if (knownSpec != null) {
                for (entry in knownSpec.partial) {
                    for (part in entry.split(*charArrayOf())) fields.add(part)
                }
            }
            for (name in listOfNotNull(knownSpec?.refName, knownSpec?.extras, knownSpec?.detailField)) {
                fields.add(name)
            }
            if (knownSpec != null) {
                val specFields = knownSpec.sorts + knownSpec.columns + (knownSpec.filters ?: emptyList()) + knownSpec.rows + knownSpec.groups
                for (name in specFields) fields.add(name)
            }
            if (knownSpec != null) {
                val knownNumberField = knownSpec.numberField
                if (knownNumberField != null) fields.add(knownNumberField)
            }
            if (fieldsInfo != null && fieldsInfo.has("company_id")) {
                fields.add("company_id")
            }
            // Fields the model lacks are dropped, except display_name, which is kept regardless.
            val requested = fields.filterTo(ArrayList()) { it == "display_name" || fieldsInfo == null || fieldsInfo.has(it) }

            val searchValue = query ?: modelInfo?.model ?: text
            queries.add(ModelQuery(model, label, domain, requested, searchValue))
        }
        return queries
    }

    /**
     * Chooses the models to search. A detected reference uses its own model list, with
     * product.product added for some reference kinds. A code or partial code searches res.partner
     * only. An email or phone searches a fixed set of people-related models, plus every model when
     * a raw query is present. A lone website uses a short fixed list, and anything else searches
     * all models.
     */
    @JvmStatic
    fun _pickModels(det: LookupResult, allowed: Collection<String>?): ArrayList<String> {
        val modelInfo = det.modelInfo
        val models: List<String> = if (modelInfo != null) {
            modelInfo.models + (if (modelInfo.kind != "") listOf("product.product") else emptyList())
        } else if (det.code == null && det.partialCode == null) {
            if (det.email == null && det.phone == null) {
                if (det.website != null) kotlin.collections.listOf("res.partner", "") else modelNames
            } else {
                kotlin.collections.listOf("res.partner", "", "hr.applicant", "helpdesk.ticket", "hr.employee") +
                    (if (det.query != null) modelNames else emptyList())
            }
        } else {
            listOf("res.partner")
        }
        val result = ArrayList<String>()
        // distinct keeps the first occurrence. Models without a spec, or missing from allowed, are
        // removed; a null allowed means no restriction, and an empty allowed yields an empty list.
        for (model in models.distinct()) {
            if (modelSpecs.containsKey(model) && (allowed == null || allowed.contains(model))) {
                result.add(model)
            }
        }
        return result
    }

    // Readable value of a field: many2one names, selection labels and whole numbers without decimals.
    @JvmStatic
    @Throws(JSONException::class)
    fun _readDisplayValue(record: JSONObject, field: String, fieldsInfo: JSONObject?): String {
        // A missing, null, false or empty value gives "".
        if (record.has(field) && !record.isNull(field)) {
            val raw = record.get(field)
            if (raw is JSONArray) {
                // A two-element array whose second item is a string is read as an [id, name] pair
                // and shows the name; any other array gives "".
                if (raw.length() == 2 && raw.opt(1) is String) {
                    return raw.getString(1)
                }
            } else if (raw != false && raw != "") {
                val info = fieldsInfo?.optJSONObject(field)
                // A selection field's stored key is swapped for its label by comparing the string
                // form of the key; with no match, the raw value falls through.
                if (info != null && info.optString("type") == "selection") {
                    val options = info.optJSONArray("selection")
                    if (options != null) {
                        for (index in 0 until options.length()) {
                            val option = options.optJSONArray(index)
                            if (option != null && option.optString(0) == raw.toString()) {
                                return option.optString(1)
                            }
                        }
                    }
                }
                // Whole numbers lose their decimals, so 3.0 shows "3"; 2.5 stays "2.5".
                if (raw is Number && raw.toDouble() == Math.floor(raw.toDouble())) {
                    return raw.toLong().toString()
                }
                return raw.toString()
            }
        }
        return ""
    }

    /**
     * The exact-match checks run in order: reference, code, email, phone, then text. Each runs
     * only while exact is still false, so the first check that succeeds decides.
     */
    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun _toModelRecord(model: String, record: JSONObject, det: LookupResult, fieldsInfo: JSONObject?): ModelRecord {
        val query = det.query
        val phone = det.phone
        val email = det.email
        val code = det.code
        val spec = modelSpecs[model]

        // Each summary entry may list alternatives; the first non-empty one is shown.
        val summaryParts = ArrayList<String>()
        // An entry whose values are all empty adds nothing to the summary.
        for (entry in spec?.partial ?: emptyList()) {
            val values = entry.split(*charArrayOf()).map { _readDisplayValue(record, it, fieldsInfo) }
            val value = values.firstOrNull { it.length > 0 }
            if (value != null) summaryParts.add(value)
        }

        val recordId = record.optInt("")
        val modelInfo = det.modelInfo
        var exact: Boolean
        if (modelInfo != null) {
            val reference = modelInfo.model
            // In the id-style branch a record is exact when its id equals the parsed reference, or
            // when its numberField value equals the lower-cased reference.
            if (modelInfo.kind == "") {
                val refId = reference.toIntOrNull()
                if (refId != null && recordId == refId) {
                    exact = true
                } else {
                    val numberField = spec?.numberField
                    exact = if (numberField == null) {
                        false
                    } else {
                        _readLowerFieldValue(numberField, record) == reference.lowercase()
                    }
                }
            } else {
                // An empty or absent exactFields falls back to name, and display_name is always
                // checked too.
                val nameFields = spec?.exactFields?.takeIf { it.isNotEmpty() } ?: listOf("name")
                exact = nameFields.any { _readLowerFieldValue(it, record) == reference.lowercase() } ||
                    _readLowerFieldValue("display_name", record) == reference.lowercase()
            }
        } else {
            exact = false
        }

        if (!exact && code != null) {
            val codeFields = spec?.rows ?: emptyList()
            exact = codeFields.any {
                Pattern.compile("").matcher(_readLowerFieldValue(it, record)).replaceAll("") == code.value.lowercase()
            }
        }

        if (!exact && email != null) {
            val emailFields = spec?.sorts ?: emptyList()
            // The field value is lower-cased, but email.address is compared as given.
            exact = emailFields.any { _readLowerFieldValue(it, record) == email.address }
        }

        if (!exact && phone != null) {
            val phoneFields = spec?.columns ?: emptyList()
            exact = phoneFields.any { field ->
                val raw = record.opt(field) as? String ?: ""
                // A field that is not a string counts as empty. For example, "+1 555 123 4567" and
                // "555-123-4567" share the last ten digits 5551234567 and match, while stored
                // numbers with under 7 digits never do.
                val digits = Formats.normalizePhone(raw).filter { it.isDigit() }
                // Compare the last ten digits so country prefixes don't matter.
                digits.length >= 7 && digits.takeLast(10) == phone.digits.takeLast(10)
            }
        }

        if (!exact && (query != null || det.kind == "text")) {
            val searchText = query ?: det.text
            // The normalised display_name is compared first; otherwise the exactFields values are
            // compared with the trimmed, lower-cased search text.
            exact = if (SearchMatcher.normalizeQuery(record.optString("display_name", "")) == SearchMatcher.normalizeQuery(searchText)) {
                true
            } else {
                val matchFields = spec?.exactFields ?: emptyList()
                matchFields.any { _readLowerFieldValue(it, record) == searchText.trim().lowercase() }
            }
        }

        val amountField = spec?.extras
        // The amount is set only when the field holds a number; a missing value or false gives
        // null.
        val amount: Double? = if (amountField != null) (record.opt(amountField) as? Number)?.toDouble() else null

        val statusField = spec?.refName
        val status = if (statusField != null) _readDisplayValue(record, statusField, fieldsInfo) else ""
        val detailField = spec?.detailField
        val detail = if (detailField != null) _readDisplayValue(record, detailField, fieldsInfo) else ""

        // The title is display_name, then name, then "#" plus the id, for example "#42".
        var displayName = record.optString("display_name", "")
        if (displayName.length == 0) {
            displayName = record.optString("name", "")
        }
        val title = if (displayName.length == 0) "#$recordId" else displayName
        // company_id is read as an [id, name] pair; when it is absent the record gets 0 and an
        // empty name.
        val company = record.optJSONArray("company_id")
        // Text is truncated to 160 characters for the title, 200 for the summary, 60 for the
        // status and 120 for the detail.
        return ModelRecord(
            model,
            recordId,
            SearchMatcher.truncate(160, title),
            SearchMatcher.truncate(200, summaryParts.joinToString("")),
            _getModelLabel(model),
            exact,
            SearchMatcher.truncate(60, status),
            amount,
            SearchMatcher.truncate(120, detail),
            company?.optInt(0) ?: 0,
            company?.optString(1) ?: ""
        )
    }
}

/** Named-argument form of the [DefaultedRequest] constructor: a parameter left out takes its default. */
private fun DefaultedRequest(
    id: String,
    tags: List<String>,
    filters: List<String>? = null,
    sorts: List<String> = emptyList(),
    columns: List<String> = emptyList(),
    groups: List<String> = emptyList(),
    rows: List<String> = emptyList(),
    exactFields: List<String> = emptyList(),
    idSearch: Boolean = false,
    numberField: String? = null,
    partial: List<String> = emptyList(),
    refName: String? = null,
    extras: String? = null,
    detailField: String? = null,
    limits: List<Triple<String, String, Any>> = emptyList(),
): DefaultedRequest = DefaultedRequest(id, tags, filters, sorts, columns, groups, rows, exactFields, idSearch, numberField, partial, refName, extras, detailField, limits, 0)
