/*
 * Bundles many unrelated helpers behind two untyped slots, first and second, whose types are set
 * by whichever constructor or caller fills them. Each instance method casts the slots to what it
 * needs, so an instance only serves the methods whose casts match how it was built; any other call
 * fails with ClassCastException. Server work in the companion runs through runAction, which turns
 * ApiException and IOException into a failed ActionResult with a message for the user. Phone
 * lookups check a cache keyed per server, database and user before calling CallLookup, and fall
 * back to stale cached results when the server cannot be reached.
 */
package app.dispatch

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.text.Editable
import android.text.Selection
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import app.calls.CallDirection
import app.calls.CallLogRow
import app.calls.CallKeys
import authsupport.AuthFailureException
import authsupport.AuthLog
import binder.RemoteProxy
import com.google.android.gms.internal.auth.p0
import com.google.android.gms.internal.auth.r_2
import app.calls.CallLookup
import app.calls.CallRecord
import app.calls.EndedCall
import app.calls.LiveCall
import app.calls.LookupResult
import app.calls.LookupSource
import app.calls.LookupStatus
import app.calls.PhoneNumbers
import app.calls.SalesTeamService
import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import app.capture.model.SessionManager
import app.company.CompanyContext
import app.menu.UrlUtils
import app.odoo.model.Follower
import app.odoo.model.FollowerLoader
import app.odoo.sync.ActionResult
import app.odoo.sync.AgendaItem
import app.odoo.sync.loadMessages
import app.odoo.sync.loadStageInfo
import app.odoo.sync.StageOption
import app.rules.FieldInfo
import app.rules.RuleField
import androidx.core.graphics.PaintCompat as GlyphSupport
import app.domain.ModelCalls as NameSearch
import app.ui.DuplicateCheckPanel
import app.ui.ScreenBinding
import app.util.UrlRouter as WebLauncher
import androidx.appcompat.view.ActionMode as SupportActionMode
import androidx.core.internal.view.SupportMenu as MenuImpl
import androidx.appcompat.view.menu.MenuWrapperICS as MenuWrapper
import kotlinx.coroutines.launch
import app.calls.DeferredCall
import app.calls.SearchListener
import app.rules.ConfigParser
import app.ui.DeclaredInput
import app.ui.FieldState
import app.ui.FormCallbacks
import app.ui.FormSource
import app.ui.SearchController
import app.ui.currentText
import common.ComponentInit
import common.ExecutorState
import guard.CriticalSection
import persistence.MetadataCollector
import persistence.MetadataEntry
import persistence.StoredEvent
import persistence.TransactionFunction
import shared.LoaderInit
import b1.i_2 as EventStore
import app.dispatch.EventRowReader as DispatchTask
import app.runtime.b_2 as EventContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import outbox.ErrorClassifier
import outbox.ErrorKind
import outbox.PrefStore
import java.util.HashMap as ArrayMap
import androidx.core.view.ViewCompat as InsetsCompat
import androidx.core.view.ViewCompat as ViewAnimations
import java.io.IOException
import app.velmelor.DeadlineCalendar as AgendaCalendar
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * The suppression covers the casts of first and second to generic collections and function types,
 * which the compiler cannot check; a wrong slot type only shows up at the cast.
 */
@Suppress("UNCHECKED_CAST")
class OdooHelper2 : CriticalSection, TransactionFunction, Grouping<Any?, LocalDate>, FormSource, FormCallbacks {
    /**
     * Second slot. Depending on the role it holds, for example, the cached user row
     * (getCurrentUser writes it), the preference key String (loadCounts, saveCounts), a
     * lookup-source factory (lookupNumber, withSuggestions) or a FormCollector (snapshot).
     */
    @JvmField
    var second: Any? = null

    /**
     * First slot. Depending on the role it holds, for example, an OdooClient, a PrefStore, an
     * AppServices, a SalesTeamService, a CallLookup or a List; nothing checks it until a method
     * casts it.
     */
    @JvmField
    var first: Any? = null

    /**
     * Plain two-slot constructor; loadCounts uses it to return counts and dismissed numbers
     * together, and execute uses it to build the store-and-context pair that apply reads.
     */
    constructor(first: Any?, second: Any?) {
        this.first = first
        this.second = second
    }

    /**
     * Event-store task role: second gets a fresh ExecutorState and LoaderInit.init() runs on every
     * construction.
     */
    constructor(task: DispatchTask) {
        second = ExecutorState()
        first = task
        LoaderInit.init()
    }

    /**
     * Form role built by create(): second gets a fresh ExecutorState and ComponentInit.init() runs
     * on every construction.
     */
    constructor(collector: FormCollector) {
        second = ExecutorState()
        first = collector
        ComponentInit.init()
    }

    /** The second slot, as PageLoader2 reads the inner helper. */
    val secondary: Any? get() = second

    /** The form-defaults role (FieldDefaults): the signed-in user's service, and their res.users record. */
    val salesTeam: SalesTeamService get() = first as SalesTeamService
    /**
     * The JvmName keeps this getter from clashing on the JVM with the getCurrentUser() function,
     * which would otherwise have the same signature; both return the same cached row.
     */
    val currentUser: JSONObject? @JvmName("currentUserRow") get() = getCurrentUser()

    /**
     * The slots take the arguments in reverse order: values go to first, which sourceIterator
     * iterates, and problem goes to second.
     */
    constructor(problem: String, values: List<*>) {
        first = values
        second = problem
    }

    /**
     * Client-only role for fieldsOf and findByName; second stays null.
     */
    constructor(client: OdooClient) {
        first = client
    }

    /**
     * Both slots stay null until a caller assigns them.
     */
    constructor()

    companion object {
        // Loads the followers of a record and whether the current user is one of them.
        @JvmStatic
        fun fetchPartnerMatches(recordId: Int, companyId: Int, model: String): Result<Pair<List<Follower>, Boolean>> =
            runCatching {
                // The company is applied before any read, so followers and the user row come from
                // that company's context.
                val client = CompanyContext.applyCompany(SessionManager.instance.client(), companyId)
                val followers = FollowerLoader.loadFollowers(client, model, recordId)
                // res.users is read only for partner_id, a many2one that arrives as an [id, name]
                // array.
                val users = client.read("res.users", listOf(client.userId), listOf("partner_id"))
                // Index 0 of the pair is the partner id; a missing user row or a false partner_id
                // falls back to 0.
                val partnerId = users.optJSONObject(0)?.optJSONArray("partner_id")?.optInt(0) ?: 0
                // The Boolean is true when any follower's partnerId equals the user's partner id;
                // with a fallback of 0 it only matches followers whose partnerId is also 0.
                Pair(followers, followers.any { it.partnerId == partnerId })
            }

        /** runAction under the name PageLoader2 uses. */
        @JvmStatic
        fun runOdooCall(action: () -> ActionResult): ActionResult = runAction(action)

        // Only ApiException and IOException are caught; any other exception from the action
        // reaches the caller. Example: a non-transient ApiException with fault code "LOCKED"
        // becomes NEEDS_LOGIN and yields "Log in to Odoo again, then retry."
        @JvmStatic
        fun runAction(action: () -> ActionResult): ActionResult {
            return try {
                action()
            } catch (e: ApiException) {
                // Transience is checked first, so a transient error counts as RETRY_LATER even
                // when its fault code is "LOCKED"; only the remaining codes go to ErrorClassifier.
                val kind = if (e.isTransient) {
                    ErrorKind.RETRY_LATER
                } else if (e.faultCode() == "LOCKED") {
                    ErrorKind.NEEDS_LOGIN
                } else {
                    ErrorClassifier.classifyCode(e.faultCode())
                }
                when (kind) {
                    ErrorKind.RETRY_LATER -> ActionResult(false, "Could not reach Odoo. Nothing was changed; try again.")
                    ErrorKind.NEEDS_LOGIN -> ActionResult(false, "Log in to Odoo again, then retry.")
                    else -> {
                        // Any other kind shows the server's own message, and a generic refusal
                        // when that message is null or blank.
                        val message = e.message ?: ""
                        ActionResult(false, if (message.isBlank()) "Odoo refused this." else message)
                    }
                }
            } catch (e: IOException) {
                // A network failure gives the same text as RETRY_LATER, so the user sees one
                // message for both.
                ActionResult(false, "Could not reach Odoo. Nothing was changed; try again.")
            }
        }

        // An unparseable number returns at once without touching the session; after that the order
        // is session client, cache, then a fresh CallLookup, and every failure becomes a
        // LookupResult rather than an exception.
        @JvmStatic
        fun lookupNumber(helper: OdooHelper2, number: String): LookupResult {
            // first must be an AppServices, used as the lookup cache, and second a function that
            // builds a LookupSource for a client.
            val cache = helper.first as AppServices
            if (PhoneNumbers.parseNumber(number) == null) {
                return LookupResult(number, LookupStatus.UNKNOWN_NUMBER)
            }
            val client = try {
                SessionManager.instance.client()
            } catch (e: ApiException) {
                // The cache key is passed as null here, so describeFailure cannot fall back to a
                // stale cached result before a client exists.
                return helper.describeFailure(number, e, null)
            } catch (e: Exception) {
                return LookupResult(number, LookupStatus.ERROR, message = "Could not start the lookup.")
            }
            // The key includes server URL, database and user id, so cached results never carry
            // over between accounts.
            val key = cacheKey(client)
            // This read passes false; offlineResult makes the same call with true for its
            // fallback.
            val cached = cache.cachedResult(key, number, false)
            if (cached != null) {
                return try {
                    // With an empty name, withSuggestions returns the result unchanged, so a cache
                    // hit gives the cached result carrying the caller's spelling of the number.
                    helper.withSuggestions(client, cached.copy(number = number), "")
                } catch (e: Exception) {
                    cached.copy(number = number)
                }
            }
            return try {
                // The factory in second is invoked anew for each lookup with the current client.
                val result = CallLookup((helper.second as (OdooClient) -> LookupSource)(client)).lookup(number)
                // Only clean results are cached.
                if (result.problems.isEmpty()) {
                    cache.storeResult(key, number, result)
                }
                helper.withSuggestions(client, result, "")
            } catch (e: ApiException) {
                // Server errors go through describeFailure with the real key, so a transient error
                // can still serve a stale cached result.
                helper.describeFailure(number, e, key)
            } catch (e: IOException) {
                // A network failure tries the stale cache and otherwise reports OFFLINE.
                helper.offlineResult(number, key)
            } catch (e: Exception) {
                // Any other failure reports ERROR and names the exception's simple class name in
                // the message.
                LookupResult(
                    number, LookupStatus.ERROR,
                    message = "Could not look the number up (" + e.javaClass.simpleName + ")."
                )
            }
        }

        // Picks the call-log row closest in time to the call, skipping rows already used,
        // rows outside the window and rows whose number or direction disagree.
        @JvmStatic
        fun matchCallLogRow(rows: List<CallLogRow>, call: LiveCall, from: Long, to: Long, excluded: Set<Long>): CallLogRow? {
            // Example: with eligible rows at 1000 ms and 5000 ms and a call started at 4000 ms,
            // the 5000 ms row wins (gap 1000 against 3000); on equal gaps minByOrNull keeps the
            // first row in list order.
            val time = call.startedAt
            val direction = call.direction
            val callKey = PhoneNumbers.parseNumber(call.number)
            // Both window bounds are inclusive, and ids in excluded are dropped before any other
            // test.
            val inWindow = rows.filter { !excluded.contains(it.id) && it.dateMs in from..to }
            // The number test is lenient: a row is kept when the call's number does not parse or
            // the row has no number, and dropped only when both exist and differ or the row's
            // number does not parse.
            val sameNumber = inWindow.filter { row ->
                if (callKey != null && row.hasNumber()) {
                    val rowKey = PhoneNumbers.parseNumber(row.number)
                    rowKey != null && PhoneNumbers.isSameNumber(callKey, rowKey)
                } else {
                    true
                }
            }
            val sameDirection = sameNumber.filter {
                // UNKNOWN on either the call or the row matches any direction.
                direction == CallDirection.UNKNOWN || it.direction == CallDirection.UNKNOWN || it.direction == direction
            }
            // Returns null when no row survives the filters.
            return sameDirection.minByOrNull { abs(it.dateMs - time) }
        }

        @JvmStatic
        fun completeAgendaItem(helper: OdooHelper2, item: AgendaItem, day: LocalDate): ActionResult {
            // The system zone is read at call time and handed to the deferred call with the day.
            val zone = ZoneId.systemDefault()
            // This role needs second to be another OdooHelper2, which DeferredCall receives.
            val inner = helper.second as OdooHelper2
            // Running under runAction turns API and network failures of the deferred call into a
            // failed ActionResult.
            return runAction(DeferredCall(inner, item, day, zone, 4))
        }

        // Example: base URL B, database D and user id 7 give "phone-v2|B|D|7".
        @JvmStatic
        fun cacheKey(client: OdooClient): String =
            "phone-v2|${client.baseUrl}|${client.database}|${client.userId}"

        /** The record's current stage and the stages it can move to (HostCallCoroutine's stage picker). */
        @JvmStatic
        internal fun fetchStageChoices(client: OdooClient, model: String, recordId: Int) = runCatching {
            // runCatching wraps any failure of the load into the Result instead of throwing.
            loadStageInfo(client, model, recordId)
        }

        @JvmStatic
        internal fun loadChatter(recordId: Int, companyId: Int, model: String) = runCatching {
            loadMessages(
                CompanyContext.applyCompany(SessionManager.instance.client(), companyId), model, recordId
            )
        }

        /** An agenda card's date move (DateLoader): [item]'s deadline becomes [day], in its company. */
        @JvmStatic
        fun loadForDate(actions: OdooHelper2, item: AgendaItem, day: LocalDate): ActionResult = runAction {
            // The repository is built for each call on a client switched to the item's company.
            val repo = app.activity3.ActivityRepository(CompanyContext.applyCompany(SessionManager.instance.client(), item.companyId))
            // Only activities and tasks can be moved; any other model returns a failure from the
            // lambda before any server call.
            when (item.model) {
                "mail.activity" -> repo.setDeadline(item.id, day)
                "project.task" -> repo.updateTaskDeadline(item.id, day, null)
                else -> return@runAction ActionResult(false, "This cannot be moved here. Open it in Odoo.")
            }
            // The day is printed in LocalDate's ISO form, year-month-day.
            ActionResult(true, "Moved to $day")
        }

        // Builds the form-role instance through the FormCollector constructor, which also runs
        // ComponentInit.init().
        @JvmStatic
        fun create(): OdooHelper2 = OdooHelper2(FormCollector())

        // Without a log row the record is built from the live call alone; with a row, the row's
        // number, direction, duration, id, cached name and account are preferred.
        @JvmStatic
        fun toCallRecord(ended: EndedCall, row: CallLogRow?): CallRecord {
            val call = ended.call
            // A row without a number falls back to the live call's number.
            val number = if (row != null) {
                (if (row.hasNumber()) row.number else null) ?: call.number
            } else {
                call.number
            }
            // The key uses the row's timestamp when there is a row, so the same log entry always
            // yields the same key.
            val key = CallKeys.of(if (row != null) row.dateMs else call.startedAt, number)
            if (row == null) {
                val answeredAt = call.answeredAt
                val talkSeconds = if (answeredAt != null) {
                    // Example: answered at 10 000 ms and ended at 75 500 ms gives 65 seconds,
                    // since integer division drops the remainder; a negative span counts as 0.
                    val seconds = ((ended.endedAt - answeredAt) / 1000).toInt()
                    if (seconds < 0) 0 else seconds
                } else {
                    0
                }
                // Without a row, only an incoming call that was never answered counts as missed.
                val missed = call.direction == CallDirection.INCOMING && call.answeredAt == null
                return CallRecord(key, call.number, call.direction, call.startedAt, ended.endedAt, talkSeconds, missed)
            }
            // The row's number is trimmed; the call's own number is used as it stands.
            val shownNumber = if (row.hasNumber()) row.number.trim() else call.number
            // A row direction of UNKNOWN defers to the live call's direction.
            val direction = if (row.direction != CallDirection.UNKNOWN) row.direction else call.direction
            val type = row.type
            // Call-log types 3, 5 and 6 are missed, rejected and blocked calls.
            val missed = type == 3 || type == 5 || type == 6 ||
                call.direction == CallDirection.INCOMING && call.answeredAt == null
            // Talk time comes from the row's duration here, not from the answer and end times.
            return CallRecord(
                key, shownNumber, direction, call.startedAt, ended.endedAt, row.durationSec, missed,
                row.id, true, row.cachedName, row.phoneAccountId
            )
        }

        // Unlike runAction, this does not classify errors: any ApiException shows the server's
        // message, or a stage-specific refusal when it is blank.
        @JvmStatic
        fun changeStage(model: String, recordId: Int, companyId: Int, stage: StageOption): ActionResult {
            return try {
                app.odoo.sync.writeStage(
                    CompanyContext.applyCompany(SessionManager.instance.client(), companyId), model, recordId, stage.id
                )
                ActionResult(true, "Stage: " + stage.name)
            } catch (e: ApiException) {
                val message = e.message ?: ""
                ActionResult(false, if (message.isBlank()) "Odoo refused this stage change." else message)
            } catch (e: IOException) {
                ActionResult(false, "Could not reach Odoo. Nothing was changed; try again.")
            }
        }

        // Deletes a whole emoji span when the cursor sits at or inside it.
        @JvmStatic
        fun handleEmojiDelete(editable: Editable, event: KeyEvent, forward: Boolean): Boolean {
            if (KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                val selectionStart = Selection.getSelectionStart(editable)
                val selectionEnd = Selection.getSelectionEnd(editable)
                // A value of -1 means the editable has no selection, so nothing is deleted.
                if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                    val spans = editable.getSpans(selectionStart, selectionEnd, androidx.emoji2.text.EmojiSpan::class.java)
                    if (spans != null && spans.isNotEmpty()) {
                        for (span in spans) {
                            val spanStart = editable.getSpanStart(span)
                            val spanEnd = editable.getSpanEnd(span)
                            // && binds tighter than ||, so this reads as: forward at the span
                            // start, or backward at the span end, or the cursor strictly inside
                            // the span.
                            if (forward && spanStart == selectionStart || !forward && spanEnd == selectionStart ||
                                selectionStart > spanStart && selectionStart < spanEnd
                            ) {
                                editable.delete(spanStart, spanEnd)
                                // The first matching span is deleted and true is returned; false
                                // leaves the key to the default handling.
                                return true
                            }
                        }
                    }
                }
            }
            return false
        }
    }

    /**
     * Uses the same classification order as runAction, but maps it to lookup statuses: transient
     * errors go to offlineResult, which may serve the stale cache when cacheKey is not null.
     */
    fun describeFailure(number: String, e: ApiException, cacheKey: String?): LookupResult {
        val kind = if (e.isTransient) {
            ErrorKind.RETRY_LATER
        } else if (e.faultCode() == "LOCKED") {
            ErrorKind.NEEDS_LOGIN
        } else {
            ErrorClassifier.classifyCode(e.faultCode())
        }
        return when (kind) {
            ErrorKind.RETRY_LATER -> offlineResult(number, cacheKey)
            ErrorKind.NEEDS_LOGIN -> LookupResult(number, LookupStatus.NOT_CONNECTED, message = e.message ?: "")
            else -> LookupResult(number, LookupStatus.ERROR, message = e.message ?: "")
        }
    }

    /**
     * Asks fields_get for only six attributes and maps each field into a FieldInfo; needs first to
     * be an OdooClient.
     */
    fun fieldsOf(model: String): Map<String, FieldInfo> {
        val attributes = JSONArray().put("type").put("string").put("relation").put("selection").put("readonly")
            .put("store")
        val client = first as OdooClient
        val kwargs = JSONObject().put("attributes", attributes)
        // A reply that is not a JSON object gives an empty map, not an error.
        val fields = client.execute(model, "fields_get", JSONArray(), kwargs) as? JSONObject ?: return emptyMap()
        // LinkedHashMap keeps the order in which the server listed the fields.
        val result = LinkedHashMap<String, FieldInfo>()
        for (name in fields.keys()) {
            val field = fields.optJSONObject(name) ?: continue
            val selection = field.optJSONArray("selection")
            // Each selection entry is a [value, label] array; entries that are not arrays are
            // skipped, and a field without selection gets an empty list.
            val options = if (selection != null) {
                (0 until selection.length()).mapNotNull { index ->
                    selection.optJSONArray(index)?.let { Pair(it.optString(0), it.optString(1)) }
                }
            } else {
                emptyList()
            }
            // A field without a "string" label uses its technical name.
            val label = field.optString("string", name)
            val type = field.optString("type")
            // Non-relational fields report relation as false, which optString turns into "false";
            // both that and an empty string become null.
            var relation: String? = field.optString("relation")
            if (relation!!.length <= 0 || relation == "false") {
                relation = null
            }
            val readonly = field.optBoolean("readonly", false)
            // store defaults to true when the server omits it.
            val stored = field.optBoolean("store", true)
            result[name] = FieldInfo(name, label, type, relation, options, readonly, stored)
        }
        return result
    }

    /**
     * Keeps visible fields that have a target and are enabled, in the same order as visibleFields.
     */
    fun mappedFields(): ArrayList<RuleField> =
        visibleFields().filterTo(ArrayList()) { it.target != null && it.enabled }

    /**
     * first holds the hidden keys and second the full RuleField list; the list order is preserved.
     */
    fun visibleFields(): ArrayList<RuleField> {
        val hidden = first as LinkedHashSet<*>
        return (second as List<RuleField>).filterTo(ArrayList()) { !hidden.contains(it.key) }
    }

    // Caches per metadata entry whether the paint can draw the emoji sequence.
    fun hasGlyph(sequence: CharSequence, start: Int, end: Int, metadata: androidx.emoji2.text.o_2): Boolean {
        if (metadata.c == 0) {
            val checker = second as androidx.emoji2.text.e_2
            val table = metadata.b()
            val offset = table.offset(8)
            if (offset != 0) {
                table.buffer.getShort(offset + table.position)
            }
            val builders = androidx.emoji2.text.e_2.b
            if (builders.get() == null) {
                builders.set(StringBuilder())
            }
            // The shared builder, created on first use, is cleared and then filled with chars from
            // start up to end, with end excluded.
            val builder = builders.get() as StringBuilder
            builder.setLength(0)
            var index = start
            while (index < end) {
                builder.append(sequence[index])
                index++
            }
            // The answer is stored on the entry as 2 for drawable and 1 otherwise, so later calls
            // for the same entry skip the paint check.
            metadata.c = if (GlyphSupport.hasGlyph(checker.a, builder.toString())) 2 else 1
        }
        return metadata.c == 2
    }

    // Reads the per-number counters ("c") and dismissed numbers ("d") from preferences.
    fun loadCounts(): OdooHelper2 {
        val counts = LinkedHashMap<String, Int>()
        val dismissed = LinkedHashSet<String>()
        runCatching {
            // A missing key reads as "{}", giving empty counts and an empty dismissed set.
            val root = JSONObject((first as PrefStore).getString(second as String, "{}"))
            val countsJson = root.optJSONObject("c")
            if (countsJson != null) {
                for (key in countsJson.keys()) {
                    counts[key] = countsJson.optInt(key)
                }
            }
            val dismissedJson = root.optJSONArray("d")
            if (dismissedJson != null) {
                for (index in 0 until dismissedJson.length()) {
                    dismissed.add(dismissedJson.optString(index))
                }
            }
        }
        // Returns a new two-slot instance: counts in first and dismissed numbers in second, the
        // shape recordSeen and saveCounts expect.
        return OdooHelper2(counts, dismissed)
    }

    /**
     * The row is cached in second after the first successful read; a null result is not cached, so
     * it is read again next time.
     */
    fun getCurrentUser(): JSONObject? {
        val cached = second as JSONObject?
        if (cached != null) {
            return cached
        }
        val client = (first as SalesTeamService).client
        val userId = client.userId
        // A user id of zero or less means no signed-in user, so no read is attempted.
        if (userId <= 0) {
            return null
        }
        // Only name and partner_id are read; optJSONObject gives null when the server returns no
        // row.
        val user = client.read("res.users", listOf(userId), listOf("name", "partner_id")).optJSONObject(0)
        second = user
        return user
    }

    /**
     * Runs a name search with the =ilike operator, a case-insensitive match with no wildcards
     * added, and a limit of 1, so at most one record comes back.
     */
    @Throws(JSONException::class)
    fun findByName(model: String, name: String): IdNameRecord? {
        val rows = NameSearch.nameSearch(first as OdooClient, model, name, JSONArray(), "=ilike", 1, null)
        if (rows != null) {
            val row = rows.optJSONArray(0)
            if (row != null) {
                // Each row is an [id, name] pair; getInt throws JSONException when the id is
                // missing or not a number.
                return IdNameRecord(row.getInt(0), row.optString(1))
            }
        }
        return null
    }

    /**
     * Synchronization makes each load, update and save on the same instance run as one step, so
     * concurrent calls do not lose counts.
     */
    @Synchronized
    fun recordSeen(numbers: List<String>) {
        val state = loadCounts()
        val normalized = ArrayList<String>()
        for (number in numbers) {
            // Numbers that do not parse are dropped before counting.
            val key = if (PhoneNumbers.parseNumber(number) != null) PhoneNumbers.normalizeNumber(number) else null
            if (key != null) {
                normalized.add(key)
            }
        }
        // distinct makes a number listed twice in one call count once; dismissed numbers and keys
        // shorter than 7 chars are never counted.
        for (key in normalized.distinct()) {
            if (!(state.second as LinkedHashSet<String>).contains(key) && key.length >= 7) {
                val counts = state.first as LinkedHashMap<String, Int>
                // A new key starts at 1; an existing one goes up by one, e.g. 3 becomes 4.
                counts[key] = (counts[key] ?: 0) + 1
            }
        }
        // Keep at most 40 numbers, dropping the oldest first.
        while ((state.first as LinkedHashMap<String, Int>).size > 40) {
            val counts = state.first as LinkedHashMap<String, Int>
            // Raising an existing count keeps its position in the LinkedHashMap, so the
            // first-inserted numbers are removed first even if they were seen again recently.
            counts.remove(counts.keys.first())
        }
        // Writes the trimmed state back under the same preference key.
        saveCounts(state)
    }

    /**
     * Returns a stale cached result when a key exists and the cache has one, carrying the caller's
     * number; otherwise OFFLINE with a fixed message.
     */
    fun offlineResult(number: String, cacheKey: String?): LookupResult {
        if (cacheKey != null) {
            val stale = (first as AppServices).cachedResult(cacheKey, number, true)
            if (stale != null) {
                return stale.copy(number = number)
            }
        }
        return LookupResult(number, LookupStatus.OFFLINE, message = "Odoo is not reachable right now.")
    }

    fun onDestroyActionMode(mode: SupportActionMode) {
        // first must be an AppServices whose own first slot is the app's ActionMode.Callback; that
        // callback is told first, with the mode wrapped by wrapperFor.
        val helper = first as AppServices
        (helper.first as ActionMode.Callback).onDestroyActionMode(helper.wrapperFor(mode))
        val delegate = second as androidx.appcompat.app.z_2
        if (delegate.x_3 != null) {
            delegate.m.decorView.removeCallbacks(delegate.y)
        }
        if (delegate.w != null) {
            delegate.z?.cancel()
            val animator = ViewAnimations.animate(delegate.w)
            animator.alpha(0.0f)
            delegate.z = animator
            animator.setListener(androidx.appcompat.app.s_2(2, this))
        }
        delegate.v = null
        InsetsCompat.requestApplyInsets(delegate.B)
        delegate.H()
    }

    /**
     * Insets are requested before the callback runs; wrapped menus are cached in the AppServices'
     * fourth slot, so each prepare of the same menu reuses one wrapper.
     */
    fun onPrepareActionMode(mode: SupportActionMode, menu: Menu): Boolean {
        InsetsCompat.requestApplyInsets((second as androidx.appcompat.app.z_2).B)
        val helper = first as AppServices
        val callback = helper.first as ActionMode.Callback
        val wrappedMode = helper.wrapperFor(mode)
        val menus = helper.fourth as ArrayMap<Any?, Any?>
        var wrappedMenu = menus[menu] as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(helper.second as Context, menu as MenuImpl)
            menus.put(menu, wrappedMenu)
        }
        return callback.onPrepareActionMode(wrappedMode, wrappedMenu)
    }

    /**
     * Prefers the client's record URL; if getting the client or the URL throws or gives null, the
     * URL is built from the settings' base URL. Returns false when no URL can be made; first must
     * be a Context.
     */
    fun openRecord(recordId: Int, companyId: Int, model: String): Boolean {
        val session = SessionManager.instance
        var url = runCatching { session.client().recordUrl(recordId, companyId, model) }.getOrNull()
        if (url == null) {
            url = UrlUtils.buildRecordUrl(recordId, session.getSettings().baseUrl, model)
        }
        if (url == null) {
            return false
        }
        return WebLauncher.open(first as Context, url)
    }

    /**
     * The receiver supplies the store (first) and key (second), while state supplies counts
     * (first) and dismissed numbers (second), as loadCounts returns them.
     */
    fun saveCounts(state: OdooHelper2) {
        val counts = JSONObject()
        for ((key, value) in state.first as LinkedHashMap<String, Number>) {
            counts.put(key, value.toInt())
        }
        val store = first as PrefStore
        val key = second as String
        // The output has the same "c" and "d" shape that loadCounts reads, with dismissed numbers
        // kept in set order.
        val json = JSONObject().put("c", counts).put("d", JSONArray((state.second as LinkedHashSet<String>).toList()))
            .toString()
        store.putString(key, json)
    }

    // For a number Odoo doesn't know, adds name matches and the lookup's problems.
    fun withSuggestions(client: OdooClient, result: LookupResult, name: String): LookupResult {
        if (!result.isFound && result.status == LookupStatus.NOT_FOUND && !name.isBlank()) {
            val lookup = CallLookup((second as (OdooClient) -> LookupSource)(client))
            // A failing name search gives an empty match list instead of failing the lookup.
            val matches = runCatching { lookup.findMatches(name) }.getOrDefault(emptyList())
            val problems = result.problems
            return result.copy(problems = (problems + lookup.problems.toList().distinct()).distinct(), matches = matches)
        }
        return result
    }

    @Throws(RemoteException::class, AuthFailureException::class, IOException::class)
    fun clearToken(binder: IBinder?) {
        val service: p0? = if (binder == null) {
            null
        } else {
            val local = binder.queryLocalInterface("com.google.android.auth.IAuthManagerService")
            if (local is p0) local else r_2(binder, "com.google.android.auth.IAuthManagerService", 1)
        }
        val token = first as String
        val extras = second as Bundle
        val proxy: RemoteProxy = service as r_2
        val data = Parcel.obtain()
        data.writeInterfaceToken(proxy.descriptor)
        data.writeString(token)
        // The int written before the Bundle mirrors the reply below, where a nonzero int precedes
        // a Bundle.
        data.writeInt(1)
        extras.writeToParcel(data, 0)
        val reply = Parcel.obtain()
        // readException rethrows an exception sent back by the remote side; on a RuntimeException
        // the reply is recycled before rethrowing, and the request parcel is always recycled.
        try {
            proxy.remote.transact(2, data, reply, 0)
            reply.readException()
        } catch (e: RuntimeException) {
            reply.recycle()
            throw e
        } finally {
            data.recycle()
        }
        // A reply without a Bundle is logged and reported as an IOException.
        val result: Bundle? = if (reply.readInt() != 0) Bundle.CREATOR.createFromParcel(reply) else null
        reply.recycle()
        if (result == null) {
            AuthLog.instance.warn("Service call returned null.")
            throw IOException("Service unavailable.")
        }
        val error = result.getString("Error")
        // A false booleanResult throws AuthFailureException carrying the "Error" string, which may
        // be null.
        if (!result.getBoolean("booleanResult")) {
            throw AuthFailureException(error)
        }
    }

    /**
     * second must be a FormCollector; the parser receives the declared text, the selected settings
     * id, the keys of non-read-only fields and every field's current input value.
     */
    override fun snapshot(): FormCollector {
        val collector = second as FormCollector
        val parser = collector.parser as ConfigParser
        val declared = (collector.declared as DeclaredInput).editor.currentText()
        val selected = (collector.binding as ScreenBinding).value() as String
        val panel = collector.panel as DuplicateCheckPanel
        val editableKeys = (panel.fieldMap as LinkedHashMap<String, FieldState>).filterValues { !it.readOnly }.keys
        val values = (panel.fieldMap as LinkedHashMap<String, FieldState>).mapValues { it.value.input.value }
        return parser.parse(declared, selected, editableKeys, values)
    }

    // Loads the events of one context together with their metadata.
    override fun apply(input: Any?): Any? {
        val store = first as EventStore
        val context = second as EventContext
        val database = input as SQLiteDatabase
        val events = ArrayList<StoredEvent>()
        val contextId = EventStore.findContextId(database, context)
        if (contextId != null) {
            EventStore.readCursor(
                database.query(
                    "events",
                    arrayOf(
                        "_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload",
                        "code", "inline"
                    ), "context_id = ?", arrayOf(contextId.toString()), null, null, null,
                    store.e.loadBatchSize.toString()
                ), DispatchTask(store, events, context, 5)
            )
        }
        // Metadata rows are grouped per event id by MetadataCollector.
        val metadata = HashMap<Long, Set<MetadataEntry>>()
        val where = StringBuilder("event_id IN (")
        for (index in 0 until events.size) {
            where.append(events[index].id)
            if (index < events.size - 1) {
                where.append(',')
            }
        }
        where.append(')')
        EventStore.readCursor(
            database.query("event_metadata", arrayOf("event_id", "name", "value"), where.toString(), null,
                null, null, null), MetadataCollector(metadata)
        )
        // Events with metadata are rebuilt in place with their entries added, keeping their list
        // position; events without metadata stay as read.
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            val id = event.id
            if (!metadata.containsKey(id)) {
                continue
            }
            val builder = event.record.toBuilder()
            for (entry in metadata[id]!!) {
                builder.addMetadata(entry.name, entry.value)
            }
            iterator.set(StoredEvent(id, event.context, builder.build()))
        }
        return events
    }

    /**
     * This role needs first to be the IdNameRecord.
     */
    override fun record(): IdNameRecord = first as IdNameRecord

    /**
     * Values are applied through the CallLookup held in first.
     */
    override fun applyValues(values: Map<String, Any?>) {
        (first as CallLookup).applyValues(values)
    }

    /**
     * Converts epoch milliseconds to a day in the calendar's zone; two timestamps an hour apart on
     * either side of local midnight get different keys.
     */
    override fun keyOf(element: Any?): LocalDate =
        Instant.ofEpochMilli((element as Number).toLong()).atZone((second as AgendaCalendar).zone).toLocalDate()

    /**
     * Returns at once; the search runs in the controller's coroutine scope and reports to the
     * listener.
     */
    override fun search(model: String, query: String, filter: String?, listener: SearchListener) {
        val controller = second as SearchController
        controller.scope.launch {
            controller.runSearch(model, query, filter, listener)
        }
    }

    /**
     * This role needs first to be a List; iteration follows list order.
     */
    override fun sourceIterator(): Iterator<Any?> = (first as List<Any?>).iterator()

    /**
     * Runs apply inside a store transaction: the new instance puts the store in first and the
     * context in second, the slots apply reads.
     */
    override fun execute(): Any? {
        val holder = first as DispatchHolder
        val context = second as EventContext
        val store = holder.store as EventStore
        return store.runInTransaction(OdooHelper2(store, context)) as Iterable<*>
    }

    fun dispatchActivityCreated(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchActivityCreated(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchPreAttached(recursive: Boolean) {
        val manager = second as androidx.fragment.app.b0_2
        val host = manager.t.c
        val parent = manager.v
        if (parent != null) {
            parent.n().l.dispatchPreAttached(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * The label comes from the CallLookup in first.
     */
    override fun label(): String = (first as CallLookup).label()

    fun dispatchCreated(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchCreated(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Reads the current settings on each call, so a change to enabled takes effect on the next
     * check.
     */
    override fun isEnabled(): Boolean = ((first as CallLookup).parser as ConfigParser).settings.current().enabled

    fun dispatchDestroyed(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchDestroyed(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchDetached(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchDetached(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchPaused(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchPaused(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchAttached(recursive: Boolean) {
        val manager = second as androidx.fragment.app.b0_2
        val host = manager.t.c
        val parent = manager.v
        if (parent != null) {
            parent.n().l.dispatchAttached(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchPreCreated(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchPreCreated(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchResumed(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchResumed(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * The values come from the CallLookup in first, the same object applyValues writes to.
     */
    override fun values(): Map<String, Any?> = (first as CallLookup).values()

    fun dispatchSaveInstanceState(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchSaveInstanceState(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchStarted(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchStarted(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchStopped(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchStopped(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchViewCreated(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchViewCreated(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /** The capture card's start: the screen session begins with the captured app's package and label. */
    fun onScreenCaptured(packageName: String) =
        app.odoo.sync.ScreenSession.begin(packageName, com.synoria.capture.assist.AppLabels.of(packageName))

}

/** Opens the record URL the way the app routes Odoo links (record sheet or web view). */
private fun WebLauncher.open(ctx: Context, url: String): Boolean = openUrl(ctx, url)

/** The value a screen binding shows selected: the id of the settings it binds. */
private fun ScreenBinding.value(): Any? = settings.id
