/*
 * Checks the many2one values of a capture against the selected company. collectRelationsFromMap
 * turns id/name records into a JSON object and hands it to collectCompanyRelations, which turns
 * field values and field metadata into CompanyPick entries. filterByCompanyAccess takes those
 * picks and returns CompanyConflict entries for the picks that do not fit the selected company.
 * buildBlockedMessage turns the conflicts into the text shown to the user. The only shared state
 * is the two fixed sets of skipped models and fields.
 */
package app.company

import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils
import java.util.HashMap

/**
 * Finds the company-scoped many2one records that captured values reference and
 * reports the ones that do not fit the selected company.
 */
object CompanyRecordFilter {
    /** Relation models that are never checked. */
    @JvmField
    val companyModels = setOf(
        "res.company", "res.currency", "res.country", "res.country.state", "res.lang",
        "ir.attachment", "mail.activity.type", "uom.uom",
    )

    /** Field names that are never checked. */
    @JvmField
    val companyFields = setOf(
        "company_id", "create_uid", "write_uid", "currency_id", "company_currency",
        "country_id", "state_id", "lang_id", "activity_user_id", "res_model_id",
    )

    /**
     * Each pick's companyId is used as the id of the referenced record. It serves as the user id
     * for res.users picks and as the lookup key for other models.
     */
    fun filterByCompanyAccess(
        client: OdooClient,
        picks: ArrayList<CompanyPick>,
        allowedId: Int,
        profile: CompanyProfile?,
    ): List<CompanyConflict> {
        // With no picks, or no positive selected company, nothing can conflict, so no request is
        // sent.
        if (picks.isEmpty() || allowedId <= 0) return emptyList()
        // res.users picks are checked against the users' company_ids; all other picks
        // against the company of the referenced record.
        val byModel = picks.filter { it.model != "res.users" }.groupBy { it.model }

        // Makes one mapCompanyIds call per relation model. The result maps each referenced id to
        // its record's company and is read again further down.
        val mappedByModel = byModel.mapValues { (model, list) ->
            CompanyRepository.mapCompanyIds(client, model, list.map { it.companyId })
        }

        // res.users: company_ids are read once for all users (at most 50 ids).
        val userPicks = picks.filter { it.model == "res.users" }
        val userCompanies: Map<Int, Set<Int>> = if (userPicks.isNotEmpty()) {
            // Only the first 50 distinct positive user ids are read. A user beyond that limit has
            // no entry in userCompanies, so it is never reported.
            val userIds = userPicks.map { it.companyId }.filter { it > 0 }.distinct().take(50)
            if (userIds.isNotEmpty()) {
                try {
                    val full = client.read("res.users", userIds, listOf("company_ids"))
                    buildMap<Int, Set<Int>> {
                        for (i in 0 until full.length()) {
                            val o = full.optJSONObject(i) ?: continue
                            put(o.optInt("id"), o.optJSONArray("company_ids")?.let { ia -> (0 until ia.length()).map { ia.optInt(it) }.toSet() } ?: emptySet())
                        }
                    }
                } catch (e: ApiException) {
                    // Network, timeout and session errors are passed on to the caller. Any other
                    // API error leaves the map empty, so no user conflicts are reported.
                    if (e.code in setOf("NETWORK", "TIMEOUT", "LOGGED_OUT", "SESSION_CHANGED")) throw e
                    emptyMap()
                }
            } else emptyMap()
        } else emptyMap()

        val offenders = mutableListOf<CompanyConflict>()
        for (pick in picks) {
            if (pick.model == "res.users") {
                // Users that were not read are not reported.
                val visibleCompanyIds = userCompanies[pick.companyId]
                if (visibleCompanyIds != null && allowedId !in visibleCompanyIds) {
                    // A user has no single owning company, so the conflict carries -1 and an empty
                    // company name. buildBlockedMessage words res.users conflicts without a
                    // company name.
                    offenders += CompanyConflict(pick, -1, "")
                }
                continue
            }

            val recordCompanyId = mappedByModel[pick.model]?.get(pick.companyId)
            // References that could not be mapped, or whose record has no company, are skipped.
            if (recordCompanyId == null || recordCompanyId <= 0) continue
            if (allowedId <= 0 || recordCompanyId == allowedId) continue

            var related = false
            var recordCompNm = ""
            if (pick.model == "res.partner") {
                // A partner of a company in the selected company's parent chain is not a conflict.
                if (profile != null) {
                    // The record's company counts as related if it is in the selected company's
                    // ancestor chain. If it is not, the parentId links are walked as a second
                    // check. For example, when company 5 has parent 3 and 3 has parent 1, a
                    // partner of company 1 is accepted while 5 is selected.
                    val ancestors = profile.ancestorChain(allowedId)
                    if (ancestors.isNotEmpty() && ancestors.any { it.id == recordCompanyId }) {
                        related = true
                    } else {
                        var pid = profile.findCompany(allowedId)?.parentId ?: 0
                        var guard = 0
                        // The guard stops the walk after 10 steps, so a cycle in the parent links
                        // cannot loop forever.
                        while (pid > 0 && guard++ < 10) {
                            if (pid == recordCompanyId) { related = true; break }
                            pid = profile.findCompany(pid)?.parentId ?: 0
                        }
                    }
                }
            }
            if (related) continue
            // When the profile has no name for the company, a fallback is used, for example
            // "company #7".
            recordCompNm = profile?.displayName(recordCompanyId).orEmpty().ifEmpty { "company #$recordCompanyId" }
            offenders += CompanyConflict(pick, recordCompanyId, recordCompNm)
        }
        return offenders
    }

    /**
     * Reads display_name under the "every" scope context. A result that is not a JSON array comes
     * back as an empty array.
     */
    fun readDisplayNames(client: OdooClient, model: String, ids: ArrayList<Int>): JSONArray {
        return (client.execute(
            model,
            "read",
            DraftUtils.jsonArray(JSONArray(ids)),
            JSONObject().put("fields", JSONArray(listOf("display_name"))).put("context", JSONObject().put("mco_scope", "every")),
        ) as? JSONArray) ?: JSONArray()
    }

    fun buildBlockedMessage(targetName: String, offenders: List<CompanyConflict>): String {
        if (offenders.isEmpty()) return ""
        // Only the first three conflicts are written out. The label is lowercased so it reads well
        // in the middle of the sentence.
        val lines = offenders.take(3).map { off ->
            val name = off.pick.name
            val namePart = if (name.isNotBlank()) " “$name”" else ""
            val label = off.pick.label.lowercase()
            if (off.pick.model == "res.users") {
                "The $label$namePart has no access to $targetName in Odoo."
            } else {
                "The $label$namePart belongs to ${off.pickCompanyName}, not to $targetName."
            }
        }.joinToString("\n")
        // For example, 5 offenders give "(and 2 more)".
        val overflow = if (offenders.size > 3) "\n(and ${offenders.size - 3} more)" else ""
        return "$lines$overflow\nPick another one (or one that is shared by all companies), or " +
            "switch the company at the top."
    }

    /**
     * Collects the many2one relations of [vals] that point to a record with a
     * positive id, skipping [companyFields], fields starting with `_` and
     * relations to [companyModels].
     */
    fun collectCompanyRelations(
        vals: JSONObject,
        meta: JSONObject,
        rawNames: HashMap<String, String>,
    ): ArrayList<CompanyPick> {
        val out = ArrayList<CompanyPick>()
        val keys = vals.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key in companyFields || key.startsWith("_")) continue
            // This local meta is the entry for this field and shadows the parameter. Fields
            // without an entry are skipped.
            val meta = meta.optJSONObject(key) ?: continue
            if (meta.optString("type") != "many2one") continue
            val model = meta.optString("relation")
            if (model.isEmpty() || model in companyModels) continue
            // Of the res.users relations only `user_id` is checked.
            if (model == "res.users" && key != "user_id") continue
            // A value can be a bare id or an array whose first element is the id. Anything else
            // becomes 0 and is dropped below.
            val id = when (val value = vals.opt(key)) {
                is Number -> value.toInt()
                is JSONArray -> value.optInt(0)
                else -> 0
            }
            // The label comes from the field's "string" and falls back to the field key when that
            // is blank. The raw name comes from rawNames, or is empty when rawNames has no entry.
            if (id > 0) {
                out.add(
                    CompanyPick(
                        key,
                        id,
                        meta.optString("string").ifBlank { key },
                        model,
                        rawNames[key].orEmpty(),
                    ),
                )
            }
        }
        return out
    }

    /** [collectCompanyRelations] over id/name records; each record's name becomes the raw name. */
    fun collectRelationsFromMap(
        plain: Map<String, IdNameRecord?>,
        meta: JSONObject,
    ): ArrayList<CompanyPick> {
        val vals = JSONObject()
        val names = HashMap<String, String>()
        for ((key, value) in plain) {
            // A null record, or one with no positive id, is left out of vals and never becomes a
            // pick.
            val id = value?.recordId ?: 0
            if (id > 0) {
                vals.put(key, id)
                names[key] = value?.recordName.orEmpty()
            }
        }
        // names uses the same keys as vals, so each pick gets its record's name as its raw name.
        return collectCompanyRelations(vals, meta, names)
    }

}
