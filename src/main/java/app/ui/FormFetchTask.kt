package app.ui

import app.activity.ModelCatalog
import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import app.form.AppSettings
import app.capture.model.SessionManager
import app.dispatch.AppServices
import app.domain2.ApiClient
import app.domain2.FormDefinition
import app.domain2.FormParseError
import app.domain2.FormParseSuccess
import app.domain2.FormParser
import app.domain2.FormSpec
import app.domain2.FormRuleError
import app.domain2.OdooFormClient
import app.domain2.RecordData
import app.domain2.RecordSync
import java.time.ZoneId
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * PageLoader's load of the generated form, run on Dispatchers.IO. Kind 2: the record type's form
 * view (ModelCatalog.loadRecord) and a new record filled with Odoo's defaults (or the widget's
 * existing [FormWidget.recordId]), as [FormLoaded]
 * (a [FormParseSuccess] holding a [FormSpec]);
 * or the [FormRuleError] whose reason the simple form shows.
 */
class FormFetchTask(
    private val owner: FormWidget,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> FormParseError {
    override suspend fun invoke(scope: CoroutineScope): FormParseError = when (kind) {
        2 -> load()
        else -> throw IllegalArgumentException("kind $kind")
    }

    private fun load(): FormParseError {
        val type = owner.type
        // The starting values kept in the settings for this type ("Starting values").
        val adminDefaults = AppSettings.settings.defaultsFor(type.id)
        val result = ModelCatalog.loadRecord({ owner.lastEvent ?: OdooFormClient(SessionManager.client()) }, type, adminDefaults)
        if (result !is FormParseSuccess) return result
        return try {
            FormParseSuccess(result.client, newRecord(result.client, type.model!!, result.form as FormDefinition, type.noteField, owner.recordId, adminDefaults))
        } catch (e: ApiException) {
            FormRuleError("${e.message} [${e.code}]", e.code)
        } catch (e: RuntimeException) {
            // As ModelCatalog reports a failure it did not expect.
            FormRuleError("${e.javaClass.simpleName}: ${e.message ?: "unexpected error"} [INTERNAL]", "INTERNAL")
        }
    }

    companion object {
        /**
         * The record the form edits: the view's fields, the user's context and time zone, and either
         * Odoo's defaults for a new record (onchange with no values) or, for [recordId] above 0, that
         * record's values, write date (the edit session SaveChangesJob saves) and display name
         * ([RecordSync.label]). A new record then takes [adminDefaults]: "me", a record id or a name
         * for a relation, the value itself otherwise.
         */
        fun newRecord(api: ApiClient, model: String, form: FormDefinition, noteField: String?, recordId: Int, adminDefaults: Map<String, String>): FormSpec {
            val bundle = api.viewBundle(model)
            val context = api.contextValues()
            val zone = runCatching { ZoneId.of(context["tz"].toString()) }.getOrDefault(ZoneId.systemDefault())
            val data = RecordData(bundle.fields, LinkedHashMap(form.pathIndex), zone)
            data.context = context
            data.uid = api.currentVersion().recordId.toLong()
            val contextJson = JSONObject(context)
            val record = RecordSync(model, bundle, AppServices(null, null, null, null), data, contextJson, noteField ?: "")
            var warning: String? = null
            if (recordId > 0) {
                val names = form.allFields.filter { name -> bundle.fields[name].let { it != null && it.type !in FormParser.skippedFieldTypes } }
                val row = api.readRecord(recordId, model, names + "write_date" + "display_name")
                data.loadRow(row)
                record.version = recordId
                record.filePrefix = row.optString("write_date")
                record.label = row.optString("display_name")
            } else {
                val defaults = api.onchange(model, JSONObject(), emptyList(), contextJson)
                data.updateValues(defaults.value)
                val me = IdNameRecord(data.uid.toInt(), "#" + data.uid)
                for ((key, raw) in adminDefaults) {
                    val def = bundle.fields[key] ?: continue
                    val value = RecordSync.coerceValue(def, if (def.type == "many2one" && def.comodel != null) RecordSync.resolveRecordRef(me, api, def.comodel, raw) else raw)
                    if (value != null) data.setValue(value, key)
                }
                for ((key, domain) in defaults.domains) data.resolvedCache[key] = domain
                warning = defaults.warning?.message
            }
            data.saveSnapshot()
            // Relational values that came as bare ids get their names.
            record.runAll(api)
            return FormSpec(form, record, warning)
        }
    }
}
