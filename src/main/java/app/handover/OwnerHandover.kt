/*
 * Changes who owns an Odoo record through OdooClient, and lists the colleagues it can go to.
 * loadColleagues reads active internal users for the chip list. handOver finds the owner field for
 * the model, reads the current owners, writes the new one, can move the signed-in user's
 * activities, and posts a note only when the owner really changed. extractUserIds, escapeHtml and
 * buildNote serve handOver.
 */
package app.handover

import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import outbox.DraftUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object OwnerHandover {

    /** Models whose ownership we know how to change. */
    val ownableModels = setOf(
        "crm.lead",
        "hr.applicant",
        "helpdesk.ticket",
        "project.task",
        "sale.order",
        "res.partner"
    )

    /**
     * Active internal users, limited to [companyId] when it is above zero,
     * with the signed-in user first.
     */
    @Throws(JSONException::class)
    fun loadColleagues(client: OdooClient, companyId: Int): List<IdNameRecord> {
        // If the field list cannot be read, the set is empty and both optional filters below are
        // kept rather than dropped.
        val fields = runCatching { client.fieldsOf("res.users").keys().asSequence().toSet() }.getOrElse { emptySet() }
        val hasShare = fields.contains("share") || fields.isEmpty()
        val hasCompanies = fields.contains("company_ids") || fields.isEmpty()

        val domain = JSONArray().apply {
            put(DraftUtils.jsonArray("active", "=", true))
            if (hasShare) put(DraftUtils.jsonArray("share", "=", false))
            // The company filter applies only when companyId is above zero.
            if (companyId > 0 && hasCompanies) put(DraftUtils.jsonArray("company_ids", "in", DraftUtils.jsonArray(companyId)))
            if (!"".isNullOrBlank()) put(DraftUtils.jsonArray("name", "ilike", "".trim()))
        }
        // Every matching user, ordered by name (a limit of 0 is none).
        val records = client.searchRead("res.users", domain, listOf("name"), 0, "name")
        // Entries that are not JSON objects are skipped; an object without an id makes getInt
        // throw JSONException.
        return (0 until records.length()).mapNotNull { records.optJSONObject(it) }.map { rec ->
            val id = rec.getInt("id")
            val name = rec.optString("name")
            IdNameRecord(id, name)
        }.sortedWith(compareBy<IdNameRecord>({ it.recordId != client.userId }, { it.recordName.lowercase() }))
    }

    /** The user ids currently owning the record. */
    fun extractUserIds(ownerField: FailureKind, rec: JSONObject?): List<Int> {
        // A many2one value arrives as [id, name] and a many2many as a list of ids; an empty owner
        // is false, which is no JSONArray and gives an empty list.
        val value = rec?.opt(ownerField.key)
        val values = when {
            value is JSONArray && ownerField.multi -> (0 until value.length()).map { value.optInt(it) }
            value is JSONArray -> listOf(value.optInt(0))
            else -> emptyList()
        }
        // Drops the 0 that optInt returns for missing entries; for example, [12, "Ann"] on a
        // single field gives [12].
        return values.filter { it > 0 }
    }

    /**
     * The & is replaced first so the entities added for < and > are not escaped again; "a<b&c"
     * becomes "a&lt;b&amp;c".
     */
    fun escapeHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Hands the record over to [newOwner], optionally moving the signed-in
     * user's activities along, and posts a note when the owner changed.
     * Throws ApiException when the model has no owner field.
     */
    @Throws(ApiException::class)
    fun handOver(
        client: OdooClient,
        model: String,
        recordId: Int,
        newOwner: IdNameRecord,
        fromName: String,
        byName: String,
        moveActivities: Boolean
    ): HandoverResult {
        // Unlike in loadColleagues, a failure to read the fields here propagates to the caller.
        val fields = client.fieldsOf(model).keys().asSequence().toSet()
        // project.task prefers its multi-user user_ids field when present, and the other listed
        // models use user_id. A model outside ownableModels, or one without the field, throws
        // below.
        val ownerField = if (model in ownableModels) {
            if (model == "project.task" && fields.contains("user_ids")) FailureKind("user_ids", true)
            else if (fields.contains("user_id")) FailureKind("user_id", false)
            else null
        } else null
        if (ownerField == null) {
            throw ApiException("VALIDATION", "This kind of record has no owner to hand over.")
        }
        val field = ownerField.key
        val multi = ownerField.multi
        val current = client.read(model, listOf(recordId), listOf(field)).optJSONObject(0)
        val currentIds = extractUserIds(ownerField, current)
        // Only a single owner equal to newOwner counts as done: owners [5, 9] with newOwner 5
        // still write, which leaves just [5].
        val already = currentIds == listOf(newOwner.recordId)
        var oldLabel = ""
        if (!already) {
            // A non-blank fromName wins; otherwise a single owner's name comes from index 1 of its
            // stored [id, name] pair.
            oldLabel = if (fromName.isBlank()) {
                val stored = current?.opt(field)
                if (stored is JSONArray && !multi) {
                    stored.optString(1)
                } else {
                    // Bare ids carry no names; the lookup below fills them in.
                    extractUserIds(ownerField, current).mapNotNull<Int, String> { null }.joinToString(", ")
                }
            } else fromName
            if (oldLabel.isBlank()) {
                oldLabel = if (currentIds.isEmpty()) {
                    ""
                } else {
                    // If the name lookup fails, the label stays empty and the note leaves out the
                    // "from" part.
                    runCatching {
                        val users = client.read("res.users", currentIds, listOf("name"))
                        (0 until users.length()).joinToString(", ") {
                            users.optJSONObject(it)?.optString("name").orEmpty()
                        }
                    }.getOrElse { "" }
                }
            }
        }

        var changed = false
        if (!already) {
            client.callMethod(
                model,
                "write",
                DraftUtils.jsonArray(
                    DraftUtils.jsonArray(recordId),
                    when {
                        // The Odoo command (6, 0, ids) replaces the whole set of assigned users
                        // with newOwner alone.
                        multi -> DraftUtils.jsonObject(
                            field to DraftUtils.jsonArray(
                                DraftUtils.jsonArray(
                                    6, 0, DraftUtils.jsonArray(
                                        newOwner.recordId
                                    )
                                )
                            )
                        )

                        else -> DraftUtils.jsonObject(field to newOwner.recordId)
                    }
                )
            )
            changed = true
        }

        var activitiesMoved = 0
        val me = client.userId
        // This step is skipped when the signed-in user is unknown (id 0 or less) or is the new
        // owner.
        if (moveActivities && me > 0 && newOwner.recordId != me) {
            val activities = client.searchRead(
                "mail.activity",
                DraftUtils.jsonArray(
                    DraftUtils.jsonArray("res_model", "=", model),
                    DraftUtils.jsonArray("res_id", "=", recordId),
                    DraftUtils.jsonArray("user_id", "=", client.userId)
                ),
                listOf("id"),
                200
            )
            val activityIds = (0 until activities.length())
                .mapNotNull { activities.optJSONObject(it)?.optInt("id") }
                .filter { it > 0 }
            if (activityIds.isNotEmpty()) {
                client.callMethod(
                    "mail.activity",
                    "write",
                    DraftUtils.jsonArray(
                        JSONArray(activityIds),
                        DraftUtils.jsonObject("user_id" to newOwner.recordId)
                    )
                )
                activitiesMoved = activityIds.size
            }
        }

        // A note is posted only after a real owner change; a failing postNote is caught and
        // reported through noted.
        val noted = if (changed) {
            runCatching {
                client.postNote(recordId, model, buildNote(oldLabel, newOwner.recordName, byName, ""), emptyList())
            }.isSuccess
        } else false

        // For example, an owner that was already set with 3 activities moved gives "Handed over to
        // Bo; 3 of your activities moved too.", while a change whose note failed ends ". The note
        // could not be added."
        val message = when {
            already && activitiesMoved == 0 -> "It already belongs to ${newOwner.recordName}."
            else -> "Handed over to ${newOwner.recordName}" +
                    (if (activitiesMoved > 0) "; ${activitiesMoved} of your activities moved too" else "") +
                    (if (changed && !noted) ". The note could not be added." else ".")
        }
        return HandoverResult(changed, activitiesMoved, noted, message)
    }

    /**
     * buildNote("Ann", "Bo", "ann", "") gives "<p>Handed over from Ann to Bo.</p>"; the "by" part
     * is left out when the actor matches the previous owner, ignoring case.
     */
    fun buildNote(from: String, to: String, who: String, note: String): String {
        val lines = StringBuilder("Handed over")
        if (!from.isBlank()) lines.append(" from ").append(escapeHtml(from))
        lines.append(" to ").append(escapeHtml(to))
        if (!who.isBlank() && !who.equals(from, ignoreCase = true))
            lines.append(" (by ").append(escapeHtml(who)).append(")")
        lines.append(".")
        // A blank note adds nothing; otherwise the escaped text is cut to 500 characters and put
        // in its own paragraph.
        val noteLine = note.trim().takeIf { it.isNotEmpty() }
            ?.let { "<p>${escapeHtml(it).take(500)}</p>" }
            ?: ""
        return "<p>$lines</p>$noteLine"
    }
}
