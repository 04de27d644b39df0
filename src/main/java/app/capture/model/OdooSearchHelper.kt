/*
 * Searches Odoo records of one model by free text and returns them a page at a time as
 * ready-to-show hits. The per-model field lists in modelConfigs drive the search.
 * buildSearchDomain turns the query into an OR domain over the searchable fields, and adds phone
 * fields when the query looks like a number. searchRecords runs search_read with the fields that
 * exist on the model, then turns raw JSON into a name and subtitle through formatFieldValue and
 * buildNameParts. Rows for phone-like queries are checked again by modelMatchesRecord.
 * fetchCompanyIds reads the user's company ids in the shape searchRecords takes as companyIds.
 */
package app.capture.model

import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils

object OdooSearchHelper {

    /**
     * One search result flattened for display. A missing company becomes companyId 0 and an empty
     * companyName.
     */
    data class RecordHit(
        val model: String,
        val id: Int,
        val name: String,
        val subtitle: String,
        val isArchived: Boolean,
        val updatedAt: String,
        val phone: String,
        val odooUrl: String,
        val companyId: Int,
        val companyName: String,
    )

    /**
     * nextOffset is the offset to send for the following page, and hasMore says whether the server
     * had at least one more row.
     */
    data class SearchPage(val records: List<RecordHit>, val hasMore: Boolean, val nextOffset: Int)

    val modelLabels = listOf(
        "crm.lead" to "Lead",
        "res.partner" to "Contact",
        "project.task" to "Task",
        "hr.applicant" to "Applicant",
        "helpdesk.ticket" to "Ticket",
        "calendar.event" to "Meeting",
        "sale.order" to "Sales order",
        "project.project" to "Project",
    )

    /**
     * Unknown models fall back to their technical name, so "stock.move" is labelled "stock.move".
     */
    fun modelLabel(model: String): String = modelLabels.firstOrNull { it.first == model }?.second ?: model

    /**
     * Pluralises only when count is not 1: (1, "day") gives "updated 1 day ago" and (3, "hour")
     * gives "updated 3 hours ago".
     */
    fun updatedAgo(count: Long, unit: String): String =
        "updated $count $unit${if (count == 1L) "" else "s"} ago"

    /** updatedAgo under the name RecordListLoader uses. */
    fun formatElapsed(count: Long, unit: String): String = updatedAgo(count, unit)

    /**
     * models are matched with ilike, extras are phone fields searched only for phone-like queries,
     * and modules and groups feed the subtitle. An entry such as "phone|mobile" lists
     * alternatives, and the first non-blank one wins.
     */
    private data class ModelLists(
        val models: List<String>,
        val extras: List<String>,
        val modules: List<String>,
        val groups: List<String>,
    )

    private val modelConfigs = mapOf(
        "crm.lead" to ModelLists(
            models = listOf("name", "partner_name", "contact_name", "email_from"),
            extras = listOf("phone", "mobile"),
            modules = listOf("email_from", "phone|mobile"),
            groups = listOf("stage_id", "company_id"),
        ),
        "res.partner" to ModelLists(
            models = listOf("name", "complete_name", "email", "ref", "vat"),
            extras = listOf("phone", "mobile"),
            modules = listOf("email", "phone|mobile"),
            groups = listOf("parent_id", "city"),
        ),
        "project.task" to ModelLists(
            models = listOf("name"), extras = emptyList(), modules = listOf("partner_id", "project_id"),
            groups = listOf("stage_id", "company_id"),
        ),
        "hr.applicant" to ModelLists(
            models = listOf("partner_name", "name", "email_from"),
            extras = listOf("partner_phone", "partner_mobile"),
            modules = listOf("email_from", "partner_phone"),
            groups = listOf("job_id", "stage_id"),
        ),
        "helpdesk.ticket" to ModelLists(
            models = listOf("name", "partner_id", "partner_name", "partner_email"),
            extras = emptyList(), modules = listOf("partner_email", "partner_name|partner_id"),
            groups = listOf("stage_id", "team_id"),
        ),
        "calendar.event" to ModelLists(
            models = listOf("name"), extras = emptyList(), modules = listOf("start"), groups = emptyList(),
        ),
        "sale.order" to ModelLists(
            models = listOf("name", "partner_id"), extras = emptyList(), modules = listOf("partner_id"),
            groups = listOf("state", "company_id"),
        ),
        "project.project" to ModelLists(
            models = listOf("name"), extras = emptyList(), modules = listOf("partner_id"),
            groups = listOf("user_id", "company_id"),
        ),
    )

    /**
     * Allows an optional leading plus, then 3 to 30 characters made only of digits, spaces,
     * parentheses, dots and hyphens.
     */
    private val PHONE_RE = Regex("^\\+?[\\d\\s().\\-]{3,30}$")

    fun looksLikePhone(q: String): Boolean {
        val compact = DraftUtils.normalizeDigits(q.trim())
        // The digit count stops strings like "(.-)" from passing on punctuation alone.
        return PHONE_RE.matches(compact) && compact.count { it.isDigit() } >= 3
    }

    fun buildSearchDomain(model: String, query: String, fieldDefs: JSONObject): JSONArray {
        // Collapses whitespace runs to single spaces and caps the term at 100 characters before it
        // is used in any condition.
        val enterprise = query.replace("\\s+".toRegex(), " ").trim().take(100)
        // An empty term yields an empty domain, which puts no restriction on search_read.
        if (enterprise.isEmpty()) return JSONArray()
        val config = modelConfigs[model]
        val modelFields = config?.models ?: listOf("name")
        // Only char, text and many2one fields can take ilike here. If none of the configured
        // fields exists with those types, display_name is searched instead.
        val modFields = modelFields.filter {
            val type = fieldDefs.optJSONObject(it)?.optString("type")
            type in listOf("char", "text", "many2one")
        }.ifEmpty { listOf("display_name") }
        val cond = mutableListOf<JSONArray>()
        for (field in modFields) cond.add(DraftUtils.jsonArray(field, "ilike", enterprise))
        if (looksLikePhone(enterprise)) {
            val digits = DraftUtils.normalizeDigits(enterprise)
            val digitsOnly = digits.filter { it.isDigit() }
            // Models without extras add no phone conditions, even when the query looks like a
            // phone number.
            for (field in (config?.extras ?: emptyList())) {
                val fieldType = fieldDefs.optJSONObject(field)?.optString("type")
                if (fieldType !in listOf("char", "text")) continue
                // Adds a plain substring match on the normalized digits and, for queries with 6 or
                // more digits, a =ilike match on the pattern from ContactMatch when it returns
                // one.
                if (digitsOnly.length >= 3) cond.add(DraftUtils.jsonArray(field, "ilike", digits))
                val pattern = ContactMatch.phoneLikePattern(digits)
                if (pattern != null && digitsOnly.length >= 6) cond.add(DraftUtils.jsonArray(field, "=ilike", pattern))
            }
        }
        // Prefix notation: n-1 OR operators followed by n conditions
        val domainArr = JSONArray()
        // With conditions c1, c2 and c3 this produces ["|", "|", c1, c2, c3], which reads as c1 OR
        // c2 OR c3. A single condition gets no operator.
        repeat(cond.size - 1) { domainArr.put("|") }
        for (entry in cond) domainArr.put(entry)
        return domainArr
    }

    fun searchRecords(
        client: OdooClient,
        model: String,
        query: String,
        offset: Int,
        includeArchived: Boolean,
        companyIds: List<Int>?,
    ): SearchPage {
        // Rejects model names that are not lowercase dotted identifiers before any call reaches
        // the server.
        if (!Regex("^[a-z][a-z0-9_.]*$").matches(model)) {
            throw ApiException("VALIDATION", "This record type cannot be searched.")
        }
        // The page size always works out to 25. One extra row is requested so hasMore can be known
        // without a count call.
        val limit = 25.coerceIn(1, 50)
        val safeOffset = offset.coerceIn(0, 100_000)
        // Models outside modelConfigs search only name and have no phone fields or subtitle.
        val config = modelConfigs[model] ?: ModelLists(listOf("name"), emptyList(), emptyList(), emptyList())
        val modules = config.modules
        val groupFields = config.groups
        val fieldDefs: JSONObject = try {
            client.fetchFieldDefs(model)
        } catch (e: Exception) {
            // Only the missing-module error is reworded for the user. Every other failure while
            // fetching field definitions is rethrown unchanged.
            if (e is ApiException && e.code == "UNSUPPORTED_MODULE") {
                throw ApiException(e.code, "${modelLabel(model)} is not available: the Odoo app is not installed or you cannot open it.")
            }
            throw e
        }
        // Each optional field is kept only if the model defines it, so search_read never asks for
        // a missing field. Alternatives such as "phone|mobile" are split so both fields are read.
        val readFields = (
            listOf("display_name") + listOf("write_date", "active", "phone", "mobile", "partner_phone", "partner_mobile", "company_id")
                .filter { fieldDefs.has(it) } +
                (config.models + modules + groupFields).flatMap { it.split("|") }.distinct().filter { fieldDefs.has(it) }
            ).distinct()
        try {
            val options = DraftUtils.jsonObject(
                "fields" to JSONArray(readFields),
                "limit" to limit + 1,
                "offset" to safeOffset,
                "order" to if (fieldDefs.has("write_date")) "write_date desc, id desc" else "id desc",
            )
            val context = JSONObject()
            // Turning active_test off makes the server include archived rows.
            if (includeArchived) context.put("active_test", false)
            if (companyIds != null && companyIds.isNotEmpty()) context.put("allowed_company_ids", JSONArray(companyIds))
            // The context is attached only when it holds at least one key.
            if (context.length() > 0) options.put("context", context)
            val read = client.callMethod(
                model,
                "search_read",
                DraftUtils.jsonArray(buildSearchDomain(model, query, fieldDefs)),
                options,
            ) as? JSONArray ?: JSONArray()
            // With 26 rows back, hasMore is true and only the first 25 are turned into hits.
            val hasMore = read.length() > limit
            val phoneQuery = looksLikePhone(query)
            val records = mutableListOf<RecordHit>()
            for (i in 0 until minOf(read.length(), limit)) {
                val item = read.getJSONObject(i)
                val phones = listOf("mobile", "partner_mobile", "phone", "partner_phone")
                    .filter { fieldDefs.has(it) }
                    .map { formatFieldValue(item, it, fieldDefs) }
                    .filter { it.isNotBlank() }
                // For phone-like queries, a row is dropped unless the query matches a configured
                // text field, the display name, or the digits of one of its phones. A page can
                // therefore hold fewer than 25 hits.
                if (phoneQuery && !modelMatchesRecord(query, item, config, phones)) continue
                val moduleParts = buildNameParts(item, fieldDefs, modules)
                val groupParts = buildNameParts(item, fieldDefs, groupFields)
                val subtitle = ((moduleParts + groupParts)).joinToString(" · ")
                val companyVal = item.opt("company_id")
                // company_id arrives as an [id, name] array when set. Anything else leaves both
                // values null.
                val cid = if (companyVal is JSONArray) companyVal.optInt(0) else null
                val cname = if (companyVal is JSONArray) companyVal.optString(1) else null
                records.add(
                    RecordHit(
                        model = model,
                        id = item.getInt("id"),
                        name = formatFieldValue(item, "display_name", fieldDefs).ifBlank { "#${item.getInt("id")}" },
                        subtitle = subtitle,
                        isArchived = fieldDefs.has("active") && item.opt("active") == false,
                        updatedAt = formatFieldValue(item, "write_date", fieldDefs),
                        phone = phones.firstOrNull().orEmpty(),
                        odooUrl = client.recordUrl(item.getInt("id"), cid ?: 0, model),
                        companyId = cid ?: 0,
                        companyName = cname.orEmpty(),
                    ),
                )
            }
            val shown = if (read.length() > limit) limit else read.length()
            // The next offset moves forward by the rows read rather than the hits kept, so rows
            // filtered out by the phone check are not fetched again.
            return SearchPage(records, hasMore, safeOffset + shown)
        } catch (e: Exception) {
            // Access errors from anywhere in the read path get a readable message, and other
            // errors pass through.
            if (e is ApiException && e.code == "ACCESS") {
                throw ApiException(e.code, "You do not have permission to read ${modelLabel(model).lowercase()} records in Odoo.")
            }
            throw e
        }
    }

    private fun buildNameParts(item: JSONObject, fieldDefs: JSONObject, fields: List<String>): List<String> {
        val parts = mutableListOf<String>()
        for (field in fields) {
            val alt = field.split("|")
            // Tries each alternative in order and keeps the first non-blank value. A field with no
            // value adds nothing, so the subtitle never holds empty pieces.
            val value = alt.map { formatFieldValue(item, it, fieldDefs) }.firstOrNull { it.isNotBlank() }
            if (!value.isNullOrEmpty()) parts.add(value)
        }
        return parts
    }

    private fun formatFieldValue(item: JSONObject, field: String, fieldDefs: JSONObject): String {
        val value = item.opt(field)
        // A many2one value [id, name] renders as its name.
        if (value is JSONArray) return value.optString(1)
        // Null, false and empty strings all render as "".
        if (value == null || value == JSONObject.NULL || value == false || value == "") return ""
        val meta = fieldDefs.optJSONObject(field)
        // For selection fields, the stored key is swapped for its label from the field definition.
        // A key with no matching pair is shown raw.
        if (meta?.optString("type") == "selection") {
            val key = value.toString()
            val choices = meta.optJSONArray("selection")
            if (choices != null) {
                for (i in 0 until choices.length()) {
                    val choice = choices.optJSONArray(i)
                    if (choice?.optString(0) == key) return choice.optString(1)
                }
            }
        }
        return value.toString()
    }

    /**
     * Any failure, including a missing company_ids value, yields an empty list instead of an
     * exception.
     */
    fun fetchCompanyIds(client: OdooClient): List<Int> = try {
        val _inv = client.withScope(emptyList(), emptyList())
        val users = _inv.read("res.users", listOf(client.userId), listOf("company_ids"))
        val user = users.optJSONObject(0)
        val list = user?.optJSONArray("company_ids")
        if (list != null) {
            (0 until list.length()).map { list.getInt(it) }
        } else {
            emptyList()
        }
    } catch (_: Exception) {
        emptyList()
    }

    private fun modelMatchesRecord(query: String, item: JSONObject, config: ModelLists, phones: List<String>): Boolean {
        // Matching is a case-insensitive substring test against the trimmed query.
        val q = query.trim().lowercase()
        if (
            config.models.any {
                val raw = item.opt(it)
                // A many2one value is compared by its name, and other values by their string form.
                val value = if (raw is JSONArray) raw.optString(1) else raw?.toString().orEmpty()
                value.lowercase().contains(q)
            }
        ) {
            return true
        }
        if (item.optString("display_name").lowercase().contains(q)) return true
        // Compare against at most the last 10 digits of the query
        var queryDigits = ContactMatch.digitsOnly(query)
        // A query such as "+1 234 567 890 123" has 13 digits and is cut to "4567890123", so a
        // prefix such as a country code need not appear in the stored number.
        if (queryDigits.length > 10) queryDigits = queryDigits.takeLast(10)
        return phones.any { ContactMatch.digitsOnly(it).contains(queryDigits) }
    }
}
