package app.calls

import app.accounts.ConnectionRegistry
import app.capture.model.OdooAddress
import app.capture.model.OdooClient
import app.capture.model.SessionManager
import app.odoo.sync.AgendaItem
import app.odoo.sync.Due
import app.rpc.OdooConnection
import app.rules.OdooActivityHelper
import app.summary.SummaryBuilder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// Members the kinds of ActionTask read on classes that name them otherwise.

/** The state's number, as the lookup results are keyed. */
internal val CallState.id: Int get() = ordinal

/** A result that needs no further lookup: the number was read and looked up to the end. */
internal fun LookupResult.isComplete(): Boolean =
    status != LookupStatus.WAITING_NUMBER && status != LookupStatus.LOOKING_UP

/** The Odoo client the call capture reads and writes through: the current session's. */
internal val CaptureController.client: OdooClient get() = SessionManager.instance.client()

/** The fields of [model] the user may use, null when the model is not on the server. */
internal fun CaptureController.allowedFields(model: String): Set<String>? =
    OdooModelSource(client, false).lookupKeys(model)

/** The follow-up date saved with a lead or contact: its deadline. */
internal val CaptureController.reminderFields: List<String> get() = listOf("date_deadline")

/**
 * Writes the capture into the records of [section] that carry the number [key]: [text] into each
 * of [fields], and when [withReminder] the reminder fields to tomorrow. Returns the ids written.
 */
internal fun CaptureController.save(
    section: CaptureSection, key: PhoneKey, text: String, allowed: Set<String>, fields: List<String>, withReminder: Boolean,
): List<Int> {
    val phoneFields = listOf("phone", "mobile").filter { it in allowed }
    if (phoneFields.isEmpty()) return emptyList()
    val domain = JSONArray()
    repeat(phoneFields.size - 1) { domain.put("|") }
    phoneFields.forEach { domain.put(JSONArray().put(it).put("ilike").put(key.national)) }
    val rows = client.searchRead(section.kind.model, domain, listOf("id"), 10)
    val ids = (0 until rows.length()).map { rows.getJSONObject(it).getInt("id") }
    if (ids.isEmpty()) return ids
    val values = JSONObject()
    for (field in fields) {
        values.put(field, if (withReminder && field in reminderFields) LocalDate.now().plusDays(1).toString() else text)
    }
    client.callWrite(section.kind.model, "write", JSONArray().put(JSONArray(ids)).put(values))
    return ids
}

/** Reads [ids] given as any numbers. */
internal fun OdooClient.read(model: String, ids: List<*>, fields: List<String>): JSONArray =
    read(model, ids.map { (it as Number).toInt() }, fields)

/** How many records of [model] match [domain]. */
internal fun OdooClient.searchCount(model: String, domain: JSONArray): Int =
    (callKw(model, "search_count", JSONArray().put(domain)) as? Number)?.toInt() ?: 0

/** The agenda's accounts' connections. */
internal val OdooActivityHelper.connections: Any get() = ConnectionRegistry()

/** Connects to the Odoo at [address] with the API key [credential]. */
internal fun OdooActivityHelper.connect(address: String, credential: String): OdooConnection =
    OdooConnection(OdooClient(OdooAddress.normalize(address), "", "", credential))

/** The account the item belongs to: the signed-in one's key. */
internal val AgendaItem.accountId: String get() = SessionManager.instance.client().cacheKey() ?: ""

/** When the item is due. */
internal val AgendaItem.time: Due? get() = due

/** A due date without a time of day. */
internal val Due.allDay: Boolean get() = dateOnly

/** The signed-in user, whose activities the summary counts. */
internal val SummaryBuilder.userId: Int get() = client.uid

/** The Odoo client the summary reads through. */
internal val SummaryBuilder.client: OdooClient get() = SessionManager.instance.client()
