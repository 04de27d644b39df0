package app.calls

import android.content.Context
import app.activity3.ActivityRepository
import app.activity3.PlanTask
import app.calendar.CalendarAccessChecker
import app.calendar.CalendarQuery
import app.capture.model.OdooClient
import app.dispatch.OdooHelper2
import app.filter.CardCache
import app.filter.CardData
import app.filter.CardId
import app.filter.LoadRequest
import app.odoo.sync.ActionResult
import app.odoo.sync.BackendCache
import app.odoo.sync.OdooRecordGateway
import app.odoo.sync.Outcome
import app.odoo.sync.RecordKind
import app.odoo.sync.ScreenKeys
import app.records.ActivityDraft
import app.service.CalendarServices
import app.ui.CalendarCheckScreen
import app.util.AiSettings
import org.json.JSONArray
import org.json.JSONObject

// Names SuspendAction's kinds call on classes that have them under other names.

/** [CalendarAccessChecker.loadState] as the calendar jobs call it. */
internal fun CalendarAccessChecker.scan(context: Context, wantEvents: Boolean, calendarId: Long): CalendarQuery =
    loadState(context, wantEvents, calendarId)

/** The stored AI key. */
fun AiSettings.Companion.apiKey(): String = AiSettings.apiKey

/** Task [taskId] with its tags and assignees, or null. */
fun ActivityRepository.loadTask(taskId: Int): PlanTask? = getTaskDetails(taskId)

/** Record [recordId] of [model] with every field; fails naming [name] when Odoo no longer has it. */
fun OdooClient.fetchRecord(model: String, recordId: Int, name: String): JSONObject =
    read(model, listOf(recordId), emptyList()).optJSONObject(0) ?: error("\"$name\" is no longer in Odoo.")

/** The definitions (label and type) of [fields] of [model]; fields the model lacks are left out. */
fun OdooClient.read(model: String, fields: Set<Any?>): Map<String, String> {
    val all = fieldsGet(model)
    return fields.map { it.toString() }.filter { all.has(it) }.associateWith { name ->
        val field = all.getJSONObject(name)
        field.optString("string", name) + " (" + field.optString("type") + ")"
    }
}

/** The index's records matching [keys] of [kinds], read again from Odoo when [force]. */
fun BackendCache.search(keys: ScreenKeys, kinds: Set<RecordKind>, force: Boolean): Outcome =
    refreshSnapshot(keys, kinds, force)

/** The calendar services of the check screen's context. */
val CalendarCheckScreen.services: CalendarServices get() = CalendarServices(context)

/** The card cache's key: the session and company scope of the load. */
val LoadRequest.key: String get() = scope

/** The cards saved under [key], or null when none are fresh enough. */
fun CardCache.read(key: String): List<CardData>? = readCards(key)

val CardData.id: CardId get() = cardId

val ActionResult.succeeded: Boolean get() = ok

/** The actions this holder was made for (its second slot). */
val OdooHelper2.owner: Any? get() = second

/** The name finder of the form-defaults role (its first slot). */
var OdooHelper2.finder: SalesTeamService?
    get() = first as SalesTeamService?
    set(value) { first = value }

/** Records whose name contains [text], a few per searched model, through this holder's client. */
fun OdooHelper2.search(text: String): List<LookupMatch> = CallLookup(OdooRecordGateway(first as OdooClient)).findMatches(text)

/** Runs one Odoo call; a refused or unreachable Odoo becomes a failed result ([OdooHelper2.runAction]). */
fun OdooHelper2.Companion.run(call: () -> ActionResult): ActionResult = OdooHelper2.runAction(call)

/** Looks the number [text] up in the models [source] reads. */
fun OdooHelper2.Companion.lookup(source: LookupSource, text: String): LookupResult = CallLookup(source).lookup(text)

/** Schedules [draft] on [model] #[recordId] for user [userId]; returns the new activity's id. */
fun OdooHelper2.Companion.saveActivity(model: String, recordId: Int, userId: Int, draft: ActivityDraft): Int {
    val client = app.capture.model.SessionManager.client()
    val models = client.searchRead("ir.model", JSONArray().put(JSONArray().put("model").put("=").put(model)), listOf("id"), 1)
    val values = JSONObject()
        .put("res_model_id", models.getJSONObject(0).getInt("id"))
        .put("res_id", recordId)
        .put("activity_type_id", draft.typeId)
        .put("summary", draft.summary)
        .put("note", draft.note)
        .put("date_deadline", draft.deadline.toString())
        .put("user_id", userId)
    return client.create("mail.activity", values)
}
