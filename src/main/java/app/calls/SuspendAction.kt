/*
 * Runs one of many background actions inside a single coroutine body, with the integer kind
 * choosing the branch and the untyped instance, payload and holder fields carrying that branch's
 * inputs. Each branch casts those fields back to the types it expects. invoke calls create to
 * build a fresh copy bound to the scope, then runs invokeSuspend on that copy at once. No branch
 * suspends, so each action finishes within that one call. Most branches wrap their server,
 * calendar or storage work in runCatching and return a Result, a nullable value or a ready-made
 * message, so most failures reach callers as values rather than exceptions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.calls

import android.content.Context
import android.util.Log
import androidx.emoji2.text.p_2
import app.agenda.DayAgenda
import app.ai.AiExtractor
import app.util.AiSettings
import app.ai.SearchTerms
import app.calendar.CalendarEntry
import app.calendar.CalendarHealth
import app.calendar.CalendarInfo2 as CalendarInfo
import app.calendar.CalendarScanner
import app.calendar.CalendarEventSpec as EventDraft
import app.calendar.InsertFailed
import app.calendar.InsertNeedsAction
import app.calendar.Inserted
import app.filter.CardData
import app.filter.CardId
import app.cards.Cards
import app.core.CalendarWriter
import app.core.OdooActions
import app.core.Repository
import app.form.FieldDefaults
import app.form.FieldSpec
import app.extract.ExtractRequest
import app.json.OdooFormat
import app.messages.RecordLink
import app.odoo.ErrorText
import app.odoo.OdooAccounts
import app.capture.model.OdooClient
import app.odoo.OdooException
import app.projects.ProjectSettings
import app.provider.CalendarProvider
import app.records.ActionResult
import app.records.ActivityDraft
import app.records.PostNamedNoteCall
import app.records.PostNoteCall
import app.records.RecordIndex
import app.records.RecordType
import app.records.SearchQueries
import app.refresh.Refreshable
import app.rules.Rule
import app.rules.RuleRunner
import app.rules.UndoCandidate
import app.rules.UndoFailed
import app.rules.UndoPlan
import app.rules.UndoService
import app.schema.ExtractSchema
import app.service.CalendarSettings
import app.service.OdooService
import app.service.TaskDraft
import app.service.TaskLink
import app.service.TaskRecord
import app.session.SessionGuard
import app.storage.FileStore
import app.tasks.TaskWriter
import app.ui3.Tone
import app.ui.OdooSession as AppServices
import app.ui.CalendarCheckScreen
import app.ui.CalendarSettingsScreen
import app.ui.ChatterScreen
import app.ui.ChatterTarget
import app.ui.ConnectionSettings
import app.ui.EventListScreen
import app.ui.FieldsScreen
import app.ui.Host
import app.ui.MeetingForm
import app.ui.MessagesScreen
import app.ui.OdooGateway
import app.ui.RuleScreen
import app.ui.SearchScreen
import app.util.IdSource
import java.io.Serializable
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coroutine body shared by several screens; [kind] selects which background action runs.
 */
internal class SuspendAction private constructor(
    val kind: Int,
    var holder: Any?,
    val instance: Any?,
    val payload: Any?,
    completion: Continuation<*>?
) : SuspendLambda(2, completion as Continuation<Any?>?), (CoroutineScope, Continuation<Any?>) -> Any? {

    /**
     * Builds a copy with no holder. For every kind except 4, 5, 6 and 23, create uses this form
     * and then sets the holder to the scope.
     */
    constructor(instance: Any?, payload: Any?, completion: Continuation<*>?, kind: Int) :
        this(kind, null, instance, payload, completion)

    /**
     * Keeps a holder supplied by the caller. create uses this form for kinds 4 and 23, so their
     * holder survives the copy.
     */
    constructor(holder: Any?, instance: Any?, payload: Any?, completion: Continuation<*>?, kind: Int) :
        this(kind, holder, instance, payload, completion)

    /**
     * String-payload form that create uses for kinds 5 and 6. In kind 5 the Serializable instance
     * is the field list, and in kind 6 it is the search text.
     */
    constructor(payload: String, instance: Serializable, completion: Continuation<*>?, kind: Int) :
        this(kind, null, instance, payload, completion)

    /**
     * Builds the runnable copy for one launch. The arity-2 SuspendLambda passes the coroutine
     * scope as value, and that scope becomes the holder for every kind except 4 and 23. Those two
     * return early, so they keep the holder they already carry.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val action = when (kind) {
            // These two keep the holder they were built with instead of the scope.
            4, 23 -> return SuspendAction(holder, instance, payload, completion, kind) as Continuation<Unit>
            5, 6 -> SuspendAction(payload as String, instance as Serializable, completion, kind)
            else -> SuspendAction(instance, payload, completion, kind)
        }
        action.holder = value
        return action as Continuation<Unit>
    }

    /**
     * Runs the branch for kind synchronously and returns its value as the coroutine result.
     * getOrThrow first rethrows any failure handed in on resume.
     */
    override fun invokeSuspend(outcome: Result<Any?>): Any? {
        outcome.getOrThrow()
        return when (kind) {
            // Searches the local record index for the parsed text over every record type except
            // activities. RecordIndex.init must run before repo is read. The Result is returned as
            // it is, so a failure stays visible to the caller.
            0 -> {
                val screen = instance as ActivityPickerScreen
                val text = payload as String
                runCatching {
                    RecordIndex.init(screen.context())
                    val repo = RecordIndex.repo
                    repo.search(
                        SearchQueries.build(SearchTerms.parse(text), emptyList()),
                        RecordType.values().toSet() - RecordType.ACTIVITY,
                        true
                    )
                }
            }
            // Looks the text up against the screen's source, and any exception becomes null.
            1 -> {
                val screen = instance as LookupScreen
                val text = payload as String
                runCatching { OdooActions.lookup(screen.source, text) }.getOrNull()
            }
            // Builds a client from the connection settings and runs the caller's check on a
            // service over that client. The Result carries either the Boolean or the error.
            2 -> {
                val block = instance as (OdooService) -> Boolean
                val settings = payload as ConnectionSettings
                runCatching {
                    val client = ConnectionSettings.clientOf(settings)
                    block(OdooService(client))
                }
            }
            // Self-tests a calendar with a writer built here over the application context. The
            // test event starts at 10:00 the next day and lasts 15 minutes, so a check run at
            // 15:42 writes an event from 10:00 to 10:15 tomorrow. Returns a tone and message pair,
            // and any exception, including one from the writer, becomes a Danger pair.
            3 -> {
                val screen = instance as CalendarSettingsScreen
                val calendar = payload as CalendarInfo
                runCatching {
                    val context = screen.context()
                    val appContext = context.applicationContext
                    val provider = CalendarProvider(appContext, 1)
                    val store = FileStore(appContext.filesDir, 2)
                    val writer = CalendarWriter(provider, store, IdSource(24))
                    val start = LocalDateTime.now().plusDays(1L).withHour(10).withMinute(0).withSecond(0)
                        .withNano(0)
                    val end = start.plusMinutes(15L)
                    val draft = EventDraft(
                        calendar.id, "Odoo Quick Capture test (safe to delete)", start, end, false, "",
                        "Created by the calendar check. Removed again at once.", emptyList(), emptyList(),
                        calendar.accountName
                    )
                    // Adding the current millisecond time to the sync id keeps repeated checks
                    // from reusing the same id.
                    val inserted = writer.insert("selftest-" + System.currentTimeMillis(), draft, true)
                    when (inserted) {
                        is Inserted -> {
                            val eventId = inserted.eventId
                            // Read the event back to prove the calendar kept it, then remove it.
                            val stored = try {
                                (writer.provider as CalendarProvider).read(eventId)
                            } catch (e: Exception) {
                                // A failed read is treated the same as a missing event, so the
                                // deletion below still runs.
                                null
                            }
                            // Deletion runs before the read result is judged, so the test event is
                            // removed whether or not the read-back succeeded.
                            writer.delete(inserted.eventId, true)
                            if (stored != null) {
                                Pair(
                                    Tone.Success,
                                    "Works: an event was written to \"" + calendar.name +
                                        "\", read back and removed again." + (if (calendar.isGoogle())
                                        " Android syncs this calendar with Google."
                                    else
                                        " This is not a Google calendar, so Google Calendar will not see it.")
                                )
                            } else {
                                Pair(
                                    Tone.Danger,
                                    "The calendar accepted the event but did not keep it. Check the calendar permission and account."
                                )
                            }
                        }
                        is InsertFailed -> Pair(Tone.Danger, "Does not work: " + inserted.message)
                        is InsertNeedsAction -> Pair(Tone.Warning, inserted.messages.first())
                        else -> Pair(Tone.Warning, "The calendar did not add the test event.")
                    }
                }.getOrElse { e -> Pair(Tone.Danger, "Does not work: " + e.message) }
            }
            // Posts the text as a note on the chatter target, which is read from holder because
            // create left it unchanged for this kind. This branch is not wrapped in runCatching,
            // so any exception from the call propagates out of the coroutine.
            4 -> {
                val text = payload as String
                val actions = (instance as OdooActions).owner as OdooActions
                val target = holder as ChatterTarget
                // When isExisting is true a plain note call is used. Otherwise the call variant
                // that also carries the target's name is used.
                if (target.isExisting) {
                    OdooActions.run(PostNoteCall(text, actions, target.partnerId, target.model, target.recordId))
                } else {
                    OdooActions.run(
                        PostNamedNoteCall(text, actions, target.partnerId, target.model, target.recordId, target.name)
                    )
                }
            }
            // Asks the server which of the listed fields of the model have default values. A
            // thrown error yields null.
            5 -> {
                val model = payload as String
                val fields = instance as ArrayList<FieldSpec>
                runCatching {
                    val client = OdooAccounts.client()
                    // The field names go in as the single positional argument, so the list is
                    // nested once: fields a and b become [["a","b"]].
                    val args = JSONArray().put(JSONArray(fields.map { it.name }))
                    // A response that is not a JSON object yields an empty set. From a response
                    // such as {"a": 3, "b": null}, only a is kept, because b is JSON null.
                    val defaults = client.call(model, "default_get", args, JSONObject()) as? JSONObject
                    // Keep the fields for which the server offers a default.
                    defaults?.keys()?.asSequence()?.filter { !defaults.isNull(it) }?.toSet() ?: emptySet()
                }.getOrNull()
            }
            // Finds records of the model that match the text, using a new finder over the current
            // client. Any failure yields null.
            6 -> {
                val model = payload as String
                val text = instance as String
                runCatching {
                    val client = OdooAccounts.client()
                    RecordFinder(client, false).find(8, model, text, false)
                }.getOrNull()
            }
            // Scans the calendars with the selected calendar id and rates their health. The id is
            // read as a Number, so any numeric type converts to Long. Failure yields null.
            7 -> {
                val owner = instance as ContextHolder
                val settings = payload as CalendarSettings
                runCatching {
                    val context = owner.value as Context
                    val calendarId = (settings.selectedCalendarId.value as Number).toLong()
                    CalendarHealth.evaluate(CalendarScanner.scan(context, true, calendarId))
                }.getOrNull()
            }
            // Fetches the linked record through the client of the screen's host and returns the
            // Result.
            8 -> {
                val screen = instance as MessagesScreen
                val link = payload as RecordLink
                runCatching {
                    val client = screen.host.client()
                    client.fetchRecord(link.model, link.recordId, link.name)
                }
            }
            // Reads each requested model's fields separately. A model whose read fails maps to an
            // empty map while the others keep their values, so the returned map has one entry for
            // each requested model.
            9 -> {
                val requested = instance as HashMap<String, Set<Any?>>
                val screen = payload as FieldsScreen
                requested.mapValues { (model, fields) ->
                    runCatching { screen.api.read(model, fields) }.getOrDefault(emptyMap())
                }
            }
            // Saves the field values through an OdooActions that is given a fresh finder before
            // FieldDefaults.save runs. The Result holds the save outcome or the error.
            10 -> {
                val values = instance as LinkedHashMap<String, Any?>
                val fields = payload as ArrayList<FieldSpec>
                runCatching {
                    val client = OdooAccounts.client()
                    val finder = RecordFinder(client, false)
                    val actions = OdooActions()
                    actions.finder = finder
                    FieldDefaults.save(values, fields, actions)
                }
            }
            // Extracts structured data from the request's instruction and content with the stored
            // key and model, and returns the Result.
            11 -> {
                val request = instance as ExtractRequest
                val schema = payload as ExtractSchema
                runCatching {
                    val apiKey = AiSettings.apiKey()
                    val fallbackModel = "claude-haiku-5-5"
                    // The stored model name wins. When the setting is absent its default applies,
                    // and a null stored value falls back to the same name.
                    val model = AiSettings.sp.getString("aiModel", "claude-haiku-5-5")
                    AiExtractor.extract(apiKey, model ?: fallbackModel, request.instruction, request.content, schema)
                }
            }
            // Runs the rule with the screen's rule context against the current client. Failure
            // yields null.
            12 -> {
                val screen = instance as RuleScreen
                val rule = payload as Rule
                runCatching { RuleRunner.run(screen.ruleContext(), OdooAccounts.client(), rule) }.getOrNull()
            }
            // Runs the caller's block on a service over the host's client and returns the Result.
            13 -> {
                val block = instance as (OdooService) -> Any?
                val services = payload as AppServices
                runCatching {
                    val client = services.host.client()
                    block(OdooService(client))
                }
            }
            // Scans the calendars once and returns the scanned list together with its health, so
            // the screen gets both from a single scan.
            14 -> {
                val context = instance as Context
                val screen = payload as CalendarCheckScreen
                runCatching {
                    val scan = CalendarScanner.scan(
                        context, true, (screen.services.calendar.selectedCalendarId.value as Number).toLong()
                    )
                    val calendars = scan.calendars
                    val health = CalendarHealth.evaluate(scan)
                    Pair(calendars, health)
                }
            }
            // Runs the same calendar self-test as kind 3, but through the screen's shared writer,
            // and returns only the message text. Errors, including an empty message list from
            // InsertNeedsAction, become a "Does not work" message.
            15 -> {
                val calendar = instance as CalendarInfo
                val screen = payload as CalendarCheckScreen
                runCatching {
                    val start = LocalDateTime.now().plusDays(1L).withHour(10).withMinute(0).withSecond(0)
                        .withNano(0)
                    val end = start.plusMinutes(15L)
                    val draft = EventDraft(
                        calendar.id, "Odoo Quick Capture test (safe to delete)", start, end, false, "",
                        "Created by the calendar check. Removed again at once.", emptyList(), emptyList(),
                        calendar.accountName
                    )
                    val syncId = "selftest-" + System.currentTimeMillis()
                    val services = screen.services
                    val inserted = services.calendar.writer.insert(syncId, draft, true)
                    when (inserted) {
                        is Inserted -> {
                            val writer = services.calendar.writer
                            val eventId = inserted.eventId
                            // Read the event back to prove the calendar kept it, then remove it.
                            val stored = try {
                                (writer.provider as CalendarProvider).read(eventId)
                            } catch (e: Exception) {
                                null
                            }
                            services.calendar.writer.delete(inserted.eventId, true)
                            if (stored != null) {
                                "Works: an event was written to \"" + calendar.name + "\", read back and removed again." +
                                    (if (calendar.isGoogle()) " Android now syncs this calendar with Google."
                                    else " This calendar is not a Google calendar, so Google Calendar will not see it.")
                            } else {
                                "The calendar accepted the event but did not keep it. Check the calendar permission and account."
                            }
                        }
                        is InsertFailed -> "Does not work: " + inserted.message
                        is InsertNeedsAction -> inserted.messages.first()
                        else -> "The calendar did not add the test event."
                    }
                }.getOrElse { e -> "Does not work: " + e.message }
            }
            // Deletes the entry's event through the shared writer. Failure yields null.
            16 -> {
                val screen = instance as EventListScreen
                val entry = payload as CalendarEntry
                runCatching { screen.services.calendar.writer.delete(entry.event.id, false) }.getOrNull()
            }
            // Loads one task by id with a client reached through the owner's d_2 field, and
            // returns the Result.
            17 -> {
                val owner = instance as p_2
                val link = payload as TaskLink
                runCatching {
                    val client = (owner.d_2 as AppServices).host.client()
                    OdooService(client).loadTask(link.taskId)
                }
            }
            // The index is initialised and prepared first, then the activity is saved against the
            // form's model, record and user.
            18 -> {
                val form = instance as MeetingForm
                val draft = payload as ActivityDraft
                runCatching {
                    RecordIndex.init(form.host.context())
                    RecordIndex.prepare()
                    OdooActions.saveActivity(form.model, form.recordId, form.userId, draft)
                }
            }
            // Runs a search for the text with a client from the screen's host and returns the
            // Result.
            19 -> {
                val screen = instance as SearchScreen
                val text = payload as String
                runCatching {
                    val client = screen.host.client()
                    OdooActions(client).search(text)
                }
            }
            // Kinds 20 to 26 run in private helpers. Any other kind falls through to the agenda
            // loader below.
            20 -> deleteTask()
            21 -> fetchRecordOrNull()
            22 -> loadCards()
            23 -> deliverResult()
            24 -> undo()
            25 -> prepareUndo()
            26 -> createTask()
            else -> {
                // Used for any kind that is not listed: loads the agenda for the date with a
                // client from freshClient and returns the Result.
                val loader = instance as (OdooClient, LocalDate) -> DayAgenda
                val date = payload as LocalDate
                runCatching {
                    val client = OdooAccounts.freshClient()
                    loader(client, date)
                }
            }
        }
    }

    /**
     * Entry point when the coroutine is launched. It builds a copy bound to the scope and runs
     * that copy right away.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? {
        val action = create(scope, completion) as SuspendAction
        // Kind 23 returns Unit whatever its body gives back, while every other kind returns the
        // body's value.
        if (kind == 23) {
            action.invokeSuspend(Result.success(Unit))
            return Unit
        }
        return action.invokeSuspend(Result.success(Unit))
    }

    /**
     * Deletes the task on the server through a session-guarded client. The Result holds Unit on
     * success.
     */
    private fun deleteTask(): Any? {
        val host = instance as Host
        val task = payload as TaskRecord
        return runCatching {
            val client = SessionGuard.wrap(host.client())
            val retryableCodes = setOf(
                "NETWORK", "TIMEOUT", "HTTP", "LOGGED_OUT", "AUTH_FAILED", "AUTH_EXPIRED",
                "SESSION_CHANGED", "NOT_CONNECTED", "NOT_CONFIGURED", "BAD_URL", "BAD_DB"
            )
            val taskId = task.id
            try {
                client.call("project.task", "unlink", OdooFormat.nest(OdooFormat.idArray(taskId)), JSONObject(), true)
            } catch (e: OdooException) {
                val message = e.message
                val code = e.code
                // Matching is done on lowercased text, so "Record Does Not Exist" also matches. A
                // null message counts as empty.
                val text = (message ?: "").lowercase(Locale.ROOT)
                // A task that is already gone counts as deleted.
                if (code != "NOT_FOUND" && code != "MISSING_RECORD" &&
                    !text.contains("does not exist") && !text.contains("has been deleted") &&
                    !text.contains("missingerror")
                ) {
                    // Any other server error is rethrown and caught by runCatching, so the caller
                    // gets a failed Result.
                    throw e
                }
            }
            Unit
        }
    }

    /**
     * Fetches the linked record through the screen's host. Any failure yields null, including a
     * host that is not a Host.
     */
    private fun fetchRecordOrNull(): Any? {
        val screen = instance as ChatterScreen
        val link = payload as RecordLink
        return runCatching {
            val host = screen.host as Host
            val client = host.client()
            client.fetchRecord(link.model, link.recordId, link.name)
        }.getOrNull()
    }

    /**
     * Returns the layout, the cached cards and the selection. When a selection is passed in, the
     * cache is not read and stays null in the Triple.
     */
    private fun loadCards(): Any? {
        var selected = instance as List<CardData>?
        val order = payload as List<CardId>
        return runCatching {
            val layout = Cards.load()
            val cached = if (selected != null) null else Cards.cache.read(layout.key)
            if (selected == null) {
                // Rebuild the selection in the requested order from the cached cards.
                val found = ArrayList<CardData>()
                selected = found
                for (id in order) {
                    // Ids missing from the cache are skipped, so order [b, x, a] over cached cards
                    // a and b gives [b, a]. With no cache at all, the selection is empty.
                    val card = cached?.firstOrNull { it.id == id }
                    if (card != null) {
                        found.add(card)
                    }
                }
            }
            Triple(layout, cached, selected)
        }
    }

    /**
     * Hands the result to the callback held in holder, then refreshes the repository's refresher,
     * but only when the action succeeded. This runs outside runCatching, so a callback or refresh
     * that throws propagates.
     */
    private fun deliverResult(): Any? {
        val onResult = holder as (ActionResult) -> Any?
        val result = instance as ActionResult
        onResult(result)
        if (result.succeeded) {
            ((payload as Repository).refresher as Refreshable).refresh()
        }
        return Unit
    }

    /**
     * Undoes the plan. Any exception becomes an UndoFailed whose message says nothing was changed
     * and adds a description of the error.
     */
    private fun undo(): Any? {
        val service = instance as UndoService
        val plan = payload as UndoPlan
        return runCatching { service.undo(plan) }.getOrElse { e ->
            UndoFailed("Could not undo. Nothing was changed. " + ErrorText.describe(e))
        }
    }

    /**
     * Prepares an undo for the candidate and returns null when preparation fails.
     */
    private fun prepareUndo(): Any? {
        val service = instance as UndoService
        val candidate = payload as UndoCandidate
        val prepared = runCatching { service.prepare(candidate) }
        val error = prepared.exceptionOrNull()
        if (error != null) {
            // Only the exception's class name is logged, not its message.
            Log.w("OQCLazy", "undo prepare: " + error.javaClass.simpleName)
        }
        return prepared.getOrNull()
    }

    /**
     * Creates the task with a client from freshClient, using the project and user from the
     * settings, and returns the Result.
     */
    private fun createTask(): Any? {
        val draft = instance as TaskDraft
        val settings = payload as ProjectSettings
        return runCatching {
            TaskWriter.create(OdooGateway(OdooAccounts.freshClient()), draft, settings.projectId, settings.userId)
        }
    }
}
