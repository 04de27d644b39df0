/*
 * Packs many UI and Odoo actions into one callable. Each instance stores up to six captured values
 * in f0 to f5 plus a kind number, and invoke casts those slots back to their types and runs the
 * body chosen by kind. The slot order differs per kind, so a constructor's argument order and the
 * casts in the matching branch must agree. Kinds without a secondary constructor are built
 * directly with the primary one. Branches load a call's customer card, post a batch read, start a
 * connection test, save shortcuts and calendar events, preview a lead from pasted text, step
 * through checklists and tours, cache capabilities, verify a saved record and run a cached
 * onchange.
 */
package app.calls

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import app.address.LeadExtractor
import app.cache.FileCache
import app.cache.MemoryCache
import app.calendar.CalendarEvent
import app.calendar.EventUtils
import app.capture.model.ApiException
import app.capture.model.CapsProbe
import app.capture.model.OdooConnectionManager
import app.capture.model.RecordSaver
import app.capture.model.SaveHelper
import app.capture.model.SaveReport
import app.company.CompanyContext
import app.domain2.OdooFormClient
import app.domain2.OnchangeResult
import app.form.AppSettings
import outbox.DraftUtils
import outbox.ErrorClassifier
import outbox.ErrorKind
import app.sync.OperationKeyField
import app.ui.CalendarOptionsView
import app.ui.ChecklistItem
import app.ui.HelpScreen
import app.ui.LeadSaveAction
import app.ui.OnboardingTracker
import app.ui.Navigator
import app.ui.PermissionChecker
import app.ui.TourPage
import app.ui.ValueOrError
import app.ui.WidgetKit
import app.util.RecordChecks
import app.util.ShortcutBuilder
import app.util.SetupRows.runSetupAction as openChecklistStep

import java.time.LocalDate
import java.time.LocalDateTime

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

// One action with its captured values; kind selects which body runs.
class OdooTask(
    val f0: Any?, val f1: Any?, val f2: Any?, val f3: Any?, val f4: Any?, val f5: Any?,
    val kind: Int,
) : () -> Any? {

    /**
     * Builds kind 0; load and enrich go to f0 and f1 ahead of number, so the stored order is not
     * the parameter order.
     */
    constructor(
        load: (String) -> CallCardData,
        number: String,
        controller: CallCardController,
        call: ActiveCall,
        view: CallCardView,
        enrich: ((CallCardData) -> CallCardData)?,
    ) : this(load, enrich, number, controller, call, view, 0)

    /**
     * Builds kind 1, storing order in f2 and domain in f3, the reverse of the parameter order;
     * branch 1 reads them back in that stored order.
     */
    constructor(
        tracker: CallStateTracker,
        resultKind: ResultKind,
        domain: JSONArray,
        bundle: StateBundle,
        order: String,
        available: Set<String>,
    ) : this(tracker, resultKind, order, domain, bundle, available, 1)

    /**
     * Builds kind 10, which has no branch of its own and runs the else branch; formClient is
     * stored first and cacheKey third.
     */
    internal constructor(
        cacheKey: String,
        formClient: OdooFormClient,
        model: String,
        values: JSONObject,
        changed: List<*>,
        spec: JSONObject,
    ) : this(formClient, model, cacheKey, values, changed, spec, 10)

    /**
     * Builds kind 8 with url in f2 and fields in f3, the reverse of their parameter order.
     */
    constructor(
        connection: OdooConnectionManager,
        models: ArrayList<String>,
        fields: Set<String>,
        url: String,
        database: String,
        cacheKey: String,
    ) : this(connection, models, url, fields, database, cacheKey, 8)

    /**
     * Dispatches on kind; the unchecked casts only hold when the slots were filled in the order
     * the matching branch expects, otherwise the first mismatched cast throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val load = f0 as (String) -> CallCardData
            val number = f2 as String
            val controller = f3 as CallCardController
            val call = f4 as ActiveCall
            val view = f5 as CallCardView
            val enrich = f1 as ((CallCardData) -> CallCardData)?
            val card = try {
                // Any exception from load becomes a card carrying the error text, so the call
                // still gets a cached entry.
                load(number)
            } catch (ex: Exception) {
                val reason = if (ex is ApiException) {
                    // A retryable ApiException counts as RETRY_LATER even if its code is LOCKED;
                    // only the NEEDS_LOGIN outcome changes the wording, and every other kind falls
                    // back to ErrorText.describe.
                    val errorKind = if (ex.retryable) ErrorKind.RETRY_LATER
                    else if (ex.code == "LOCKED") ErrorKind.NEEDS_LOGIN
                    else ErrorClassifier.classifyCode(ex.code)
                    if (errorKind == ErrorKind.NEEDS_LOGIN) "log in to Odoo again" else ErrorText.describe(ex)
                } else {
                    ErrorText.describe(ex)
                }
                CallCardData(32640, number, listOf("Could not read the customer card from Odoo: $reason"))
            }
            // The base card is cached under the lock before enrichment runs, so a slow or failing
            // enrich does not delay the first display.
            synchronized(controller.lock) { controller.cachedMatches[call.key] = card }

            // Only the card of the call that is on screen now is redrawn.
            if (controller.currentKey == call.key) {
                controller.showCard(call, view)
            }
            // Enrichment errors are swallowed: a thrown exception leaves enriched null and the
            // base card is kept.
            val enriched = if (enrich != null) runCatching { enrich(card) }.getOrNull() else null

            synchronized(controller.lock) {
                // The second write replaces the first; when enrichment gave nothing, a copy of the
                // base card is stored instead.
                controller.cachedMatches[call.key] = enriched ?: CallCardData.copy(card)
            }

            // currentKey is checked again because it can change while enrich runs, and only the
            // on-screen call is redrawn.
            if (controller.currentKey == call.key) {
                controller.showCard(call, view)
            }
            Unit
        }
        1 -> {
            val tracker = f0 as CallStateTracker
            val resultKind = f1 as ResultKind
            // Only extras listed in available are requested, with id kept even when absent from
            // available; the value returned by postBatch is what invoke returns.
            val available = f5 as Set<String>
            (tracker.client as RecordSource).postBatch(
                resultKind.model, f3 as JSONArray,
                (f4 as StateBundle).extras.filter { it in available || it == "id" }, 120, f2 as String,
            )
        }
        2 -> {
            val phoneInput = f0 as EditText
            val nameInput = f1 as EditText
            val result = f2 as LinearLayout
            val kit = f3 as WidgetKit
            val screen = f4 as ScreenPage
            val context = f5 as Context
            // Both inputs are trimmed before use, so leading or trailing spaces are not passed to
            // the test.
            val phone = phoneInput.text.toString().trim()
            val name = nameInput.text.toString().trim()
            // Old results are cleared and a waiting note is shown before the thread starts, so
            // repeated taps do not stack output.
            result.removeAllViews()
            result.addView(kit.createFootnote("Asking Odoo…", kit.colors.secondaryText))
            // The test runs on a new thread, and ConnectionTestTask receives the result layout to
            // fill.
            Thread(ConnectionTestTask(screen, phone, name, result, context, kit)).start()
            Unit
        }
        3 -> {
            val title = f0 as EditText
            val members = f1 as EditText
            val phone = f2 as EditText
            val keywords = f3 as EditText
            val status = f4 as TextView
            val screen = f5 as HelpScreen
            // Keywords are split on commas without trimming, so "a, b" yields "a" and " b".
            val built = ShortcutBuilder.buildShortcut(
                null, title.text.toString(), null, members.text.toString(), phone.text.toString(),
                keywords.text.toString().split(','),
            )
            val custom = built.item
            // A null item means the builder rejected the input; its message is shown in the error
            // colour and nothing is saved.
            if (custom == null) {
                status.text = built.message
                status.setTextColor(screen.kit.colors.errorText)
            } else {
                val launcher = AppSettings.settings.launcher
                val shortcuts = launcher.shortcuts
                // With 50 or more shortcuts stored, the add is refused and the launcher is left
                // unchanged.
                val added = if (shortcuts.size >= 50) {
                    ValueOrError(launcher, "At most 50 shortcuts.")
                } else {
                    // A shortcut with the same id is dropped first and the new one appended, so
                    // saving again replaces it rather than duplicating it.
                    ValueOrError(launcher.copy(custom = shortcuts.filter { it.id != custom.id } + custom), null)
                }
                val error = added.error
                if (error != null) {
                    status.text = error
                    status.setTextColor(screen.kit.colors.errorText)
                } else {
                    // Only this path changes settings; every error path just updates status.
                    screen.updateLauncher { added.value }
                }
            }
            Unit
        }
        4 -> {
            val titleInput = f0 as EditText
            val dateInput = f1 as EditText
            val startInput = f2 as EditText
            val endInput = f3 as EditText
            val source = f4 as CalendarEvent
            val view = f5 as CalendarOptionsView
            val status = view.problemLabel
            val title = titleInput.text.toString()
            val date = dateInput.text.toString()
            val startText = startInput.text.toString()
            val endText = endInput.text.toString()
            // The run block yields either a valid event with a null message or null with the first
            // problem; each return@run stops at the first bad field.
            val result: Pair<CalendarEvent?, String?> = run {
                val day = try {
                    LocalDate.parse(date.trim())
                } catch (_: Exception) { return@run null to "Use the date format YYYY-MM-DD." }
                // A blank start time makes an all-day event whose start and end are both midnight
                // of that day.
                val candidateEvent = if (!startText.isBlank()) {
                    val startTime = DraftUtils.parseTime(startText)
                        ?: return@run null to "Use the time format HH:mm (for example 15:30)."
                    // With no end text the end defaults to one hour after the start; a non-blank
                    // end that does not parse is reported.
                    val endTime = if (endText.isBlank()) startTime.plusHours(1)
                    else DraftUtils.parseTime(endText)
                    if (endTime == null) return@run null to "Use the time format HH:mm (for example 16:30)."
                    val s = LocalDateTime.of(day, startTime)
                    val e = LocalDateTime.of(day, endTime)
                    // LocalTime wraps at midnight, so a start of 23:30 with no end gives 00:30 on
                    // the same day, before the start; this line moves the end to 00:30 on the next
                    // day. A typed end is kept as given.
                    val end = if (endText.isBlank() && !e.isAfter(s)) s.plusHours(1) else e
                    // The new event keeps the source's id, organizer, calendar, attendees and
                    // reminders; only the title and times come from the form.
                    CalendarEvent(
                        source.id, title, s, end, false,
                        source.organizer, source.calendarId, source.attendees, source.reminders, "",
                    )
                } else {
                    CalendarEvent(
                        source.id, title, day.atStartOfDay(), day.atStartOfDay(), true,
                        source.organizer, source.calendarId, source.attendees, source.reminders, "",
                    )
                }
                val validation = EventUtils.validate(candidateEvent)
                // Only the first validation message is shown, even when several are returned.
                if (validation.isEmpty()) candidateEvent to null else null to validation.first()
            }
            val event = result.first
            if (event == null) {
                status.text = "Problem: " + (result.second ?: "")
                status.visibility = View.VISIBLE
            } else {
                // The save is wrapped in a lambda and run in the view's coroutine scope through
                // runSaving, which gets false as its second argument.
                val save = { view.saveEvent(source, event) }
                view.scope.launch { view.runSaving(save, false) }
            }
            Unit
        }
        5 -> {
            val screen = f0 as app.ui.ScreenPage
            val kit = f1 as WidgetKit
            val preview = f2 as LinearLayout
            val container = f3 as LinearLayout
            val input = f4 as EditText
            val page = f5 as Navigator

            // The preview is cleared first so each press replaces the previous one; on blank input
            // it stays empty.
            preview.removeAllViews()
            val text = input.text.toString()
            if (text.isBlank()) {
                page.showToast("Choose or paste a message first.")
            } else {
                // Extracted values only prefill editable fields; LeadSaveAction receives the
                // fields themselves together with the original text, the problem label and both
                // containers.
                val extraction = LeadExtractor.extract(text)
                val titleField = kit.createInput("Lead title")
                val style = kit.colors
                titleField.setText(extraction.title)
                val nameField = kit.createInput("Contact name")
                nameField.setText(extraction.name)
                val phoneField = kit.createEditText("Phone", 3)
                phoneField.setText(extraction.firstPhone())
                val emailField = kit.createEditText("Email", 33)
                emailField.setText(extraction.firstEmail())
                val problem = kit.createFootnote("", style.errorText)
                preview.addView(kit.createText("Fields were filled from the text. Fix anything wrong, then Save.",
                    13f, style.secondaryText, false))
                for (field in listOf(titleField, nameField, phoneField, emailField)) {
                    preview.addView(field, kit.createLayoutParams(top = 6))
                }
                preview.addView(problem)
                preview.addView(kit.createButton("3. Save practice lead", true, false, LeadSaveAction(
                    screen, titleField, nameField, phoneField, emailField, text, problem, preview, kit, container, page,
                )), kit.createLayoutParams(top = 8))
            }
            Unit
        }
        6 -> {
            val check = f0 as (String) -> Boolean
            val item = f1 as ChecklistItem
            val page = f2 as Navigator
            val checker = f3 as PermissionChecker
            val tracker = f4 as OnboardingTracker
            val refresh = f5 as () -> Unit
            val id = item.key
            // The step is opened only when check returns false for item.key; refresh runs in both
            // cases so the list reflects any change.
            if (!check(id)) openChecklistStep(page, id, checker, tracker)
            refresh()
            Unit
        }
        7 -> {
            val tour = f0 as TourPage
            val title = f1 as TextView
            val body = f2 as TextView
            val counter = f3 as TextView
            val dots = f4 as LinearLayout
            val page = f5 as Navigator
            if (tour.step < tour.guide.steps.size - 1) { // not yet the last step
                // step is advanced before showStep so the views render the new step; on the last
                // step the tour finishes instead of moving past the end.
                tour.step++
                tour.showStep(title, body, counter, dots)
            } else {
                tour.finish(page)
            }
            Unit
        }
        8 -> {
            val connection = f0 as OdooConnectionManager
            val models = f1 as ArrayList<String>
            val url = f2 as String
            val fields = f3 as Set<String>
            val database = f4 as String
            val cacheKey = f5 as String
            // Capabilities are computed synchronously from the client, models, fields and the
            // connection's time source, then stored in memory first and on disk second.
            val cachedCaps = CapsProbe.compute(connection.getClient(), models, fields, connection.timeSource())
            // capsCache holds cacheKey paired with the result and is replaced as a whole under
            // connection.lock.
            synchronized(connection.lock) { connection.capsCache = cacheKey to cachedCaps }
            // The file entry is keyed by url, the name caps and database, and stores the JSON form
            // from capabilitiesToJson.
            FileCache.write(url, "caps", database, connection.capabilitiesToJson(cachedCaps))
            Unit
        }
        9 -> {
            val saver = f0 as RecordSaver
            val report = f1 as SaveReport
            val model = f2 as String
            val values = f3 as JSONObject
            val operationKey = f4 as String
            val keyField = f5 as OperationKeyField?
            val client = saver.client
            val options = saver.plan.options
            val info = saver.plan.type
            // problems collects every finding; at the end they all go into report.notes and decide
            // report.verified.
            val problems = ArrayList<String>()
            try {
                // readBack lists only the fields worth checking: the title field if it was sent,
                // the key field, and company_id when a company is expected and was sent.
                val readBack = ArrayList<String>()
                val nameField = info.titleField
                if (nameField != null && values.has(nameField)) readBack.add(nameField)
                if (keyField != null) readBack.add(keyField.name)
                val company = options.expectCompanyId
                val checkCompany = company != null && values.has("company_id")
                if (checkCompany) readBack.add("company_id")
                // Every record carrying this operation key, archived ones and those of other companies included.
                val keyed: JSONArray? = if (keyField != null && readBack.isNotEmpty()) {
                    // A failed search yields null rather than aborting, and the code below then
                    // falls back to a direct read and a separate count.
                    runCatching {
                        val domain = SaveHelper.keyDomain(keyField, operationKey)
                        val globalScopeContext = JSONObject(DraftUtils.jsonObject("active_test" to false).toString())
                            .put("mco_scope", "every")
                        client.searchRead(model, domain, readBack + "id", 10, context = globalScopeContext)
                    }.getOrNull()
                } else {
                    null
                }
                // Of the keyed rows, only the one whose id equals report.id is taken as the saved
                // record; all rows still count toward duplicates below.
                val existing = keyed?.let { rows ->
                    (0 until rows.length()).map { rows.getJSONObject(it) }.firstOrNull { it.optInt("id") == report.id }
                }
                if (readBack.isNotEmpty()) {
                    // Without a keyed match the record is read directly by report.id; an empty
                    // read gives a null record and a problem note.
                    val record = existing ?: client.read(model, listOf(report.id), readBack).optJSONObject(0)
                    if (record == null) {
                        problems.add("Could not read the record back to verify it.")
                    } else {
                        // The expected title comes from the plan's values; a missing title field
                        // or a non-string value makes it empty.
                        val expectedName = saver.plan.values[nameField ?: ""] as? String ?: ""
                        problems.addAll(RecordChecks.verify(expectedName, record, info.titleField, keyField?.name,
                            operationKey, if (checkCompany) company else null))
                        // On a company mismatch from RecordChecks the report is flagged and that
                        // note is rewritten by CompanyContext.mismatchMessage from company_id,
                        // read as an Odoo many2one pair of id and name; the original note stays if
                        // company_id is not an array.
                        if (problems.any { it.startsWith("Record was created in company") }) {
                            report.wrongCompany = true
                            val companyValue = record.optJSONArray("company_id")
                            val index = problems.indexOfFirst { it.startsWith("Record was created in company") }
                            if (companyValue != null && company != null) {
                                problems[index] = CompanyContext.mismatchMessage(
                                    company, companyValue.optInt(0), companyValue.optString(1),
                                )
                            }
                        }
                    }
                }
                if (keyField != null) {
                    // The count reuses the keyed search when it found rows, otherwise it asks
                    // countKeyed; two rows, for example, set duplicates to 2 and add a note.
                    val count = if (keyed != null && keyed.length() > 0) keyed.length()
                    else SaveHelper.countKeyed(client, keyField, operationKey)
                    if (count > 1) {
                        report.duplicates = count
                        problems.add(count.toString() +
                            " Odoo records carry this operation key: a connection retry created the record twice. Please delete the extra record in Odoo.")
                    }
                }
            } catch (ex: Exception) {
                // Errors during verification become a note rather than being thrown, since the
                // record is already saved at this point.
                problems.add("Saved, but could not verify: " + ex.message)
            }
            report.notes.addAll(problems)
            // Any problem gives false; no problems gives true only when a key field was checked,
            // and null otherwise.
            report.verified = if (problems.isNotEmpty()) false else if (keyField != null) true else null
            // saveState runs on every path, including after a caught exception.
            saver.saveState()
            Unit
        }
        else -> {
            val cacheKey = f2 as String
            val formClient = f0 as OdooFormClient
            val model = f1 as String
            val values = f3 as JSONObject
            val changed = f4 as List<String>
            val spec = f5 as JSONObject
            // A cached result for cacheKey skips the server call; on a miss the onchange runs and
            // its result is stored under the same key, so callers sharing a key share the result.
            var result = MemoryCache.get(300000L, cacheKey) as OnchangeResult?
            if (result == null) {
                result = formClient.onchangeWithFields(model, values, changed, spec)
                MemoryCache.put(result, cacheKey)
            }
            result
        }
    }
}
