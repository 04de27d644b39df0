package app.odoo.sync

import app.address.Extraction
import app.assist.state.ContactBuilder
import app.assist.state.FillOutcome
import app.assist.state.RecordFlags
import app.calls.LookupSource
import app.calls.OdooModelSource
import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.company.CompanyContext
import app.domain.ModelCalls
import app.domain.ReadGroupApi
import org.json.JSONArray
import org.json.JSONObject
import app.odoo.sync2.OdooAdapter4
import outbox.DraftUtils as Json

/**
 * The production adapter behind the pipeline's [LookupSource] port.
 *
 * Calls go to the given [OdooClient] session; when [useContext] is set the
 * all-scope company context is attached to them.
 */
class OdooRecordGateway(
    val session: OdooClient,
    private val useContext: Boolean = true,
    includeArchived: Boolean = false,
) : LookupSource {

    private val helper = OdooModelSource(session, includeArchived)

    /** The compiled default-argument call form: [mask] leaves both flags at their defaults. */
    constructor(session: OdooClient, mask: Int) : this(session)

    /** The client the gateway reads with. */
    val client: OdooClient get() = session

    /** The fields of [model] the user may read; null when the model is not installed. */
    fun readableFields(model: String): Set<String>? = lookupKeys(model)

    fun read(model: String, ids: List<Int>, fields: List<String>): JSONArray = readRecords(model, ids, fields)

    /**
     * The contact details of [record] read from Odoo, laid over an empty form; null when the record
     * only gets a note ([flags] not fresh) or cannot be read.
     */
    fun fill(record: CtxRecord, flags: RecordFlags?, auto: Boolean): FillOutcome? {
        if (flags != null && !flags.fresh) return null
        val person = runCatching { OdooAdapter4(this).buildRecord(record) }.getOrNull() ?: return null
        return ContactBuilder.buildContact(Extraction(), person)
    }

    /** Scope discovery: delegated to the helper. */
    @Throws(ApiException::class)
    override fun lookupKeys(model: String): Set<String>? =
        helper.lookupKeys(model)

    /** Delegated to the helper. */
    override fun postBatch(
        model: String,
        domain: JSONArray,
        fields: List<String>?,
        limit: Int,
        order: String?,
    ): JSONArray = helper.postBatch(model, domain, fields, limit, order)

    /**
     * Reads groups, first in the form the session's profile prefers, then in the
     * other one when Odoo rejects the first.
     */
    fun readGroup(
        model: String,
        domain: JSONArray,
        fields: List<String>?,
        groupBy: List<String>?,
    ): JSONArray {
        // Both attempts send the same context; null sends none.
        val context = if (useContext) CompanyContext.allScopeJson() else null
        val profile = session.profile
        // This makes at most two calls: the preferred form, then the other.
        val order = if (profile.readGroupApi == ReadGroupApi.FORMATTED_READ_GROUP) {
            listOf(true, false)
        } else {
            listOf(false, true)
        }
        var lastError: ApiException? = null
        for (formatted in order) {
            try {
                return if (formatted) {
                    ModelCalls.formattedReadGroup(session, model, domain, fields.orEmpty(), groupBy.orEmpty(), context)
                } else {
                    ModelCalls.readGroup(session, model, domain, fields.orEmpty(), groupBy.orEmpty(), context)
                }
            } catch (e: ApiException) {
                lastError = e
                val detail = e.detail
                // The method is missing on this server: try the other form.
                if (detail.contains("AttributeError") && detail.contains("does not exist")) {
                    continue
                }
                // Only a signature mismatch falls through to the other form.
                if (!detail.contains("unexpected keyword argument") &&
                    !detail.contains("positional argument") &&
                    !detail.contains("missing 1 required") &&
                    !detail.contains("required positional")
                ) {
                    // Any other error, for example access or validation, is rethrown at once
                    // without trying the other form.
                    throw e
                }
            }
        }
        // Every failed pass sets lastError, so this rethrows the last recorded rejection.
        throw lastError ?: ApiException("UNKNOWN", "Could not read the groups.")
    }

    /**
     * Reads records by id straight from Odoo. Returns an empty array if Odoo
     * answers anything but a list.
     */
    fun readRecords(
        model: String,
        ids: List<Int>,
        fields: List<String>?,
    ): JSONArray {
        val kwargs = Json.obj("fields" to JSONArray(fields))
        // The context key is added only when allScopeJson returns one.
        if (useContext) CompanyContext.allScopeJson()?.let { kwargs.put("context", it) }
        // The ids are wrapped once more so they form the single positional argument of read.
        return session.executeKw(
            model, "read", Json.arr(JSONArray(ids)), kwargs,
        ) as? JSONArray ?: JSONArray()
    }

    /** Counts the records matching [domain]; 0 if Odoo answers anything but a number. */
    fun countRecords(model: String, domain: JSONArray): Int {
        val kwargs = JSONObject()
        if (useContext) CompanyContext.allScopeJson()?.let { kwargs.put("context", it) }
        // Number covers both Int and Long JSON values; toInt narrows either one.
        val count = session.executeKw(model, "search_count", Json.arr(domain), kwargs) as? Number
        return count?.toInt() ?: 0
    }

    // The insights cards' names (OdooSummaryBuilder): a count, groups by one field (with sums).
    fun count(model: String, domain: JSONArray): Int = countRecords(model, domain)
    fun readGroup(model: String, domain: JSONArray, groupBy: String): JSONArray = readGroup(model, domain, null, listOf(groupBy))
    fun readGroupWithSums(model: String, domain: JSONArray, groupBy: String, sums: List<String>): JSONArray =
        readGroup(model, domain, sums, listOf(groupBy))
    fun fieldsGet(model: String): JSONObject = session.fieldsGet(model)

    /** The currency name of the first record matching [domain]; "" when the model has none or nothing matches. */
    fun currencyOf(model: String, domain: JSONArray): String {
        val fields = fieldsGet(model)
        val field = listOf("currency_id", "company_currency").firstOrNull { fields.has(it) } ?: return ""
        val rows = session.searchRead(model, domain, listOf(field), 1)
        return rows.optJSONObject(0)?.optJSONArray(field)?.optString(1).orEmpty()
    }
}
