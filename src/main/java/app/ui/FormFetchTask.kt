package app.ui

import app.activity.ModelCatalog
import app.capture.model.ApiException
import app.capture.model.SessionManager
import app.dispatch.AppServices
import app.domain2.ApiClient
import app.domain2.FormDefinition
import app.domain2.FormParseError
import app.domain2.FormParseSuccess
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
 * view (ModelCatalog.loadRecord) and a new record filled with Odoo's defaults, as [FormLoaded]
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
        val result = ModelCatalog.loadRecord({ owner.lastEvent ?: OdooFormClient(SessionManager.client()) }, type, emptyMap())
        if (result !is FormParseSuccess) return result
        return try {
            FormParseSuccess(result.client, newRecord(result.client, type.model!!, result.form as FormDefinition, type.noteField))
        } catch (e: ApiException) {
            FormRuleError("${e.message} [${e.code}]", e.code)
        }
    }

    /** A new record of [model]: the view's fields, the user's context and time zone, Odoo's defaults (onchange with no values). */
    private fun newRecord(api: ApiClient, model: String, form: FormDefinition, noteField: String?): FormSpec {
        val bundle = api.viewBundle(model)
        val context = api.contextValues()
        val zone = runCatching { ZoneId.of(context["tz"].toString()) }.getOrDefault(ZoneId.systemDefault())
        val data = RecordData(bundle.fields, LinkedHashMap(form.pathIndex), zone)
        data.context = context
        data.uid = api.currentVersion().recordId.toLong()
        val contextJson = JSONObject(context)
        val defaults = api.onchange(model, JSONObject(), emptyList(), contextJson)
        data.updateValues(defaults.value)
        for ((key, domain) in defaults.domains) data.resolvedCache[key] = domain
        data.saveSnapshot()
        val record = RecordSync(model, bundle, AppServices(null, null, null, null), data, contextJson, noteField ?: "")
        // Relational defaults that came as bare ids get their names.
        record.runAll(api)
        return FormSpec(form, record, defaults.warning?.message)
    }
}
