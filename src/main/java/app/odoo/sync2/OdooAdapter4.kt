package app.odoo.sync2

import app.assist.state.OdooPerson as RecordDetails
import app.capture.model.OdooException
import app.odoo.sync.CtxRecord as RecordRef
import app.odoo.sync.OdooRecordGateway as OdooLookup
import app.odoo.sync.RecordKind

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * OdooAdapter's record reader: one found record's contact details read from Odoo through the
 * [OdooLookup] it wraps (OdooRecordGateway.fill).
 */
class OdooAdapter4(@JvmField var target: Any?) {
    /**
     * Yields an empty list for no ids, for an unreadable model, or when the read fails, so one tag
     * lookup never fails the whole record. Blank names are dropped, so the result can be shorter
     * than ids.
     */
    @Throws(OdooException::class)
    fun resolveNames(modelId: String, ids: List<Int>): List<String> {
        val rules = target as OdooLookup
        if (ids.isEmpty() || rules.readableFields(modelId) == null) {
            return emptyList()
        }
        return runCatching {
            val recordsArray = rules.read(modelId, ids, listOf("name"))
            (0 until recordsArray.length()).map { recordsArray.getJSONObject(it).optString("name") }
                .filter { !it.isBlank() }
        }.getOrElse { emptyList() }
    }

    /**
     * Keeps the columns the model exposes that the access rules do not hide, in their given order.
     * An unreadable model gives an empty list.
     */
    @Throws(OdooException::class)
    fun filterFields(modelId: String, columns: List<String>): List<String> {
        val lookup = target as OdooLookup
        val fields = lookup.readableFields(modelId) ?: return emptyList()
        val restrictions = lookup.client.accessRules
        val restrictedColumns = (if (restrictions != null) {
            (restrictions.hiddenFields as Map<*, *>)[modelId] as Set<*>?
        } else {
            null
        }) ?: emptySet<String>()
        return columns.filter { fields.contains(it) && !restrictedColumns.contains(it) }
    }

    @Throws(JSONException::class, OdooException::class)
    fun buildRecord(submission: RecordRef): RecordDetails? {
        val rules = target as OdooLookup
        val logicModel = submission.model
        // Only these four models are supported; any other returns null without a read.
        val desiredColumns: List<String> = when (logicModel) {
            "res.partner" -> listOf("name", "phone", "mobile", "email", "street", "street2", "city", "zip",
                "state_id", "country_id", "website", "function", "parent_id", "category_id", "user_id",
                "company_id", "vat", "is_company")
            "hr.applicant" -> listOf("name", "partner_name", "candidate_id", "partner_id", "email_from",
                "partner_phone", "partner_mobile", "job_id", "stage_id", "user_id", "categ_ids", "company_id")
            "crm.lead" -> listOf("name", "contact_name", "partner_name", "partner_id", "email_from",
                "phone", "mobile", "street", "street2", "city", "zip", "state_id", "country_id", "website",
                "function", "tag_ids", "user_id", "stage_id", "company_id")
            "helpdesk.ticket" -> listOf("name", "partner_id", "partner_name", "partner_email", "partner_phone",
                "stage_id", "user_id", "tag_ids", "company_id")
            else -> return null
        }
        val filteredColumns = filterFields(logicModel, desiredColumns)
        // Returns null when none of the wanted columns are readable or when the record is not
        // found.
        if (filteredColumns.isNotEmpty()) {
            val matched = rules.read(logicModel, listOf(submission.recordId), filteredColumns)
            val firstCard: JSONObject? = matched.optJSONObject(0)
            if (firstCard != null) {
                val company = jsonRelation("company_id", firstCard)
                when (logicModel) {
                    "crm.lead" -> {
                        val kind = RecordKind.LEAD
                        val recordId = submission.recordId
                        val name = jsonText("name", firstCard)
                        val contactName = jsonText("contact_name", firstCard)
                        val partnerName = jsonText("partner_name", firstCard)
                        val email = jsonText("email_from", firstCard)
                        val phone = jsonText("phone", firstCard)
                        val mobile = jsonText("mobile", firstCard)
                        val street = jsonText("street", firstCard)
                        val street2 = jsonText("street2", firstCard)
                        val city = jsonText("city", firstCard)
                        val zip = jsonText("zip", firstCard)
                        val region = jsonRelation("state_id", firstCard)?.second ?: ""
                        val country = jsonRelation("country_id", firstCard)?.second ?: ""
                        val website = jsonText("website", firstCard)
                        val jobTitle = jsonText("function", firstCard)
                        val salesperson = jsonRelation("user_id", firstCard)?.second ?: ""
                        val tags = resolveNames("crm.tag", jsonIntList("tag_ids", firstCard))
                        val stage = jsonRelation("stage_id", firstCard)?.second ?: ""
                        val partnerId = jsonRelation("partner_id", firstCard)?.first ?: 0
                        val companyId = company?.first ?: 0
                        val companyName = company?.second ?: ""
                        return RecordDetails(
                            kind,
                            logicModel,
                            recordId,
                            name,
                            contactName,
                            partnerName,
                            email,
                            phone,
                            mobile,
                            street,
                            street2,
                            city,
                            zip,
                            region,
                            country,
                            website,
                            jobTitle,
                            salesperson,
                            tags,
                            stage,
                            partnerId,
                            companyId,
                            companyName
                        )
                    }
                    "hr.applicant" -> {
                        val kind = RecordKind.APPLICANT
                        val recordId = submission.recordId
                        val name = jsonText("name", firstCard)
                        val contactName = jsonText("partner_name", firstCard)
                        val email = jsonText("email_from", firstCard)
                        val phone = jsonText("partner_phone", firstCard)
                        val mobile = jsonText("partner_mobile", firstCard)
                        val jobTitle = jsonRelation("job_id", firstCard)?.second ?: ""
                        val salesperson = jsonRelation("user_id", firstCard)?.second ?: ""
                        val tags = resolveNames("hr.applicant.category", jsonIntList("categ_ids", firstCard))
                        val stage = jsonRelation("stage_id", firstCard)?.second ?: ""
                        val partnerId = jsonRelation("partner_id", firstCard)?.first ?: 0
                        val companyId = company?.first ?: 0
                        val companyName = company?.second ?: ""
                        return RecordDetails(
                            kind,
                            logicModel,
                            recordId,
                            name,
                            contactName,
                            email = email,
                            phone = phone,
                            mobile = mobile,
                            jobTitle = jobTitle,
                            salesperson = salesperson,
                            tags = tags,
                            stage = stage,
                            partnerId = partnerId,
                            companyId = companyId,
                            companyName = companyName
                        )
                    }
                    "res.partner" -> {
                        // Only a literal true counts as a company. A company keeps the contact
                        // name empty and uses its own name as the partner name. A person uses its
                        // own name as the contact name and its parent's name as the partner name.
                        val isCompany = firstCard.opt("is_company") == true
                        var details = RecordDetails(
                            RecordKind.PARTNER,
                            logicModel,
                            submission.recordId,
                            jsonText("name", firstCard),
                            if (isCompany) "" else jsonText("name", firstCard),
                            if (isCompany) jsonText("name", firstCard)
                            else jsonRelation("parent_id", firstCard)?.second ?: "",
                            jsonText("email", firstCard),
                            jsonText("phone", firstCard),
                            jsonText("mobile", firstCard),
                            jsonText("street", firstCard),
                            jsonText("street2", firstCard),
                            jsonText("city", firstCard),
                            jsonText("zip", firstCard),
                            jsonRelation("state_id", firstCard)?.second ?: "",
                            jsonRelation("country_id", firstCard)?.second ?: "",
                            jsonText("website", firstCard),
                            jsonText("function", firstCard),
                            jsonRelation("user_id", firstCard)?.second ?: "",
                            resolveNames("res.partner.category", jsonIntList("category_id", firstCard)),
                            partnerId = submission.recordId,
                            companyId = company?.first ?: 0,
                            companyName = company?.second ?: "",
                            vat = jsonText("vat", firstCard)
                        )
                        // A contact without its own address or website takes them from its parent company.
                        val parentId = jsonRelation("parent_id", firstCard)?.first
                        // The parent is read only when street or website is empty, and each parent
                        // value fills a field only where the contact's own value is empty.
                        if (parentId != null) {
                            if (details.street.isEmpty() || details.website.isEmpty()) {
                                val parentColumns = filterFields(
                                    logicModel,
                                    listOf("street", "street2", "city", "zip", "state_id", "country_id",
                                        "website", "vat", "phone")
                                )
                                // A failed parent read is ignored, and the contact's own values
                                // are returned.
                                val parent = runCatching {
                                    rules.read(logicModel, listOf(parentId), parentColumns).optJSONObject(0)
                                }.getOrNull()
                                if (parent != null) {
                                    details = details.copy(
                                        street = details.street.ifEmpty { jsonText("street", parent) },
                                        street2 = details.street2.ifEmpty { jsonText("street2", parent) },
                                        city = details.city.ifEmpty { jsonText("city", parent) },
                                        zip = details.zip.ifEmpty { jsonText("zip", parent) },
                                        state = details.state.ifEmpty { jsonRelation("state_id", parent)?.second ?: "" },
                                        country = details.country.ifEmpty { jsonRelation("country_id", parent)?.second ?: "" },
                                        website = details.website.ifEmpty { jsonText("website", parent) },
                                        vat = details.vat.ifEmpty { jsonText("vat", parent) }
                                    )
                                }
                            }
                        }
                        return details
                    }
                }
                // Reached only for helpdesk.ticket, because every other model either returned
                // inside the when above or returned null earlier.
                val kind = RecordKind.TICKET
                val recordId = submission.recordId
                val name = jsonText("name", firstCard)
                var contactName = jsonText("partner_name", firstCard)
                // Falls back to the name in partner_id when partner_name is empty.
                if (contactName.isEmpty()) {
                    contactName = jsonRelation("partner_id", firstCard)?.second ?: ""
                }
                val email = jsonText("partner_email", firstCard)
                val phone = jsonText("partner_phone", firstCard)
                val salesperson = jsonRelation("user_id", firstCard)?.second ?: ""
                val tags = resolveNames("helpdesk.tag", jsonIntList("tag_ids", firstCard))
                val stage = jsonRelation("stage_id", firstCard)?.second ?: ""
                val partnerId = jsonRelation("partner_id", firstCard)?.first ?: 0
                val companyId = company?.first ?: 0
                val companyName = company?.second ?: ""
                return RecordDetails(
                    kind,
                    logicModel,
                    recordId,
                    name,
                    contactName,
                    email = email,
                    phone = phone,
                    salesperson = salesperson,
                    tags = tags,
                    stage = stage,
                    partnerId = partnerId,
                    companyId = companyId,
                    companyName = companyName
                )
            }
        }
        return null
    }

    companion object {

        @JvmStatic
        fun jsonIntList(key: String, obj: JSONObject): List<Int> {
            // A missing or non-array value gives an empty list. Non-numeric elements are skipped
            // and numbers are truncated: [3, "x", 4.7] gives [3, 4].
            return obj.opt(key)
                .let { it as? JSONArray }
                ?.let { arr ->
                    (0 until arr.length())
                        .mapNotNull { (arr.opt(it) as? Number)?.toInt() }
                }
                ?: emptyList()
        }

        /** The trimmed text of one field - empty when it is absent, false or a list. */
        @JvmStatic
        @Throws(JSONException::class)
        fun jsonText(key: String, obj: JSONObject): String {
            val value = if (obj.has(key) && !obj.isNull(key)) obj.get(key) else return ""
            // Odoo sends false for an empty field. Otherwise the value is trimmed, so " Acme "
            // gives "Acme".
            if (value == false || value is JSONArray) return ""
            return value.toString().trim()
        }

        /** A many2one as its id and name - null unless Odoo sent an [id, name] pair. */
        @JvmStatic
        @Throws(JSONException::class)
        fun jsonRelation(key: String, obj: JSONObject): Pair<Int, String>? {
            val arr = obj.opt(key) as? JSONArray ?: return null
            // [7, "Sales"] gives (7, "Sales"); false, [7] or ["x", "y"] give null.
            return if (arr.length() >= 2 && arr.opt(0) is Number)
                Pair(arr.getInt(0), arr.optString(1)) else null
        }

    }
}
