package app.calls

import android.view.View
import app.calendar.CalendarEvent
import app.calendar.CalendarEventSpec
import app.calendar.EventUtils
import app.ui.CalendarOptionsView
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.launch
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import app.address.LeadExtractor
import app.cache.CacheStore
import app.capture.model.ApiException
import app.capture.model.CapsProbe
import app.capture.model.OdooConnectionManager
import app.capture.model.RecordSaver
import app.capture.model.SaveHelper
import app.capture.model.SaveReport
import app.company.CompanyContext
import outbox.DraftUtils
import outbox.ErrorClassifier
import outbox.ErrorKind
import app.sync.OperationKeyField
import app.ui.LeadSaveAction
import app.ui.Page
import app.ui.WidgetKit
import app.ui.TourPage
import app.util.RecordChecks

import org.json.JSONArray
import org.json.JSONObject

/** OdooTask's kinds no caller builds (0, 1, 2, 5, 7, 8, 9), moved here unchanged; else -> Unit. */
class OdooTask3(
    val f0: Any?, val f1: Any?, val f2: Any?, val f3: Any?, val f4: Any?, val f5: Any?,
    val kind: Int,
) : () -> Any? {
    /**
     * Slots are filled in a different order from the parameters: load goes to f0, enrich to f1,
     * number to f2, controller to f3, call to f4 and view to f5. Branch 0 reads them back by slot,
     * so the two orders must change together.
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
     * Stored as tracker, resultKind, order, domain, bundle, available in f0 to f5. Order lands in
     * f2 and domain in f3, and branch 1 reads them that way.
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
     * Url goes to f2 and fields to f3, swapped against the parameter list, to match branch 8.
     */
    constructor(
        connection: OdooConnectionManager,
        models: ArrayList<String>,
        fields: Set<String>,
        url: String,
        database: String,
        cacheKey: String,
    ) : this(connection, models, url, fields, database, cacheKey, 8)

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
                load(number)
            } catch (ex: Exception) {
                val reason = if (ex is ApiException) {
                    // Retryable is tested before the LOCKED code, so a retryable error with code
                    // LOCKED still counts as RETRY_LATER and does not ask for a new login.
                    val errorKind = if (ex.retryable) ErrorKind.RETRY_LATER
                    else if (ex.code == "LOCKED") ErrorKind.NEEDS_LOGIN
                    else ErrorClassifier.classifyCode(ex.code)
                    if (errorKind == ErrorKind.NEEDS_LOGIN) "log in to Odoo again" else ErrorText.describe(ex)
                } else {
                    ErrorText.describe(ex)
                }
                // A failed load still yields a card carrying the message, so the cache entry and
                // the redraw below happen on failure too.
                CallCardData(32640, number, listOf("Could not read the customer card from Odoo: $reason"))
            }
            // The plain card is stored and shown first, so the screen need not wait for enrich.
            synchronized(controller.lock) { controller.cachedMatches[call.key] = card }

            // Only the card of the call that is on screen now is redrawn.
            if (controller.currentKey == call.key) {
                controller.showCard(call, view)
            }
            // An exception thrown by enrich is swallowed here, and the cache then falls back to
            // CallCardData.completed(card).
            val enriched = if (enrich != null) runCatching { enrich(card) }.getOrNull() else null

            synchronized(controller.lock) {
                // This overwrites the entry from the first store, so the call's card can be
                // redrawn twice.
                controller.cachedMatches[call.key] = enriched ?: CallCardData.completed(card)
            }

            if (controller.currentKey == call.key) {
                controller.showCard(call, view)
            }
            Unit
        }
        1 -> {
            val tracker = f0 as CallStateTracker
            val resultKind = f1 as ResultKind
            val available = f5 as Set<String>
            (tracker.client as RecordSource).postBatch(
                resultKind.label, f3 as JSONArray,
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
            val phone = phoneInput.text.toString().trim()
            val name = nameInput.text.toString().trim()
            result.removeAllViews()
            result.addView(kit.label("Asking Odoo…", kit.style.secondaryText))
            // The lookup runs off the UI thread. The placeholder label added above stays until
            // something replaces the contents of result.
            Thread(ManualLookup(screen, phone, name, result, context, kit)).start()
            Unit
        }
        5 -> {
            val screen = f0 as ScreenPage
            val kit = f1 as WidgetKit
            val preview = f2 as LinearLayout
            val container = f3 as LinearLayout
            val input = f4 as EditText
            val page = f5 as Page

            preview.removeAllViews()
            val text = input.text.toString()
            // The preview was already cleared, so a blank message leaves it empty.
            if (text.isBlank()) {
                page.showToast("Choose or paste a message first.")
            } else {
                val extraction = LeadExtractor.extract(text)
                val titleField = kit.input("Lead title")
                val style = kit.style
                titleField.setText(extraction.title)
                val nameField = kit.input("Contact name")
                nameField.setText(extraction.contactName)
                val phoneField = kit.input("Phone", 3)
                phoneField.setText(extraction.phone())
                val emailField = kit.input("Email", 33)
                emailField.setText(extraction.email())
                val problem = kit.label("", style.errorText)
                preview.addView(kit.text("Fields were filled from the text. Fix anything wrong, then Save.",
                    13f, style.secondaryText, false))
                for (field in listOf(titleField, nameField, phoneField, emailField)) {
                    preview.addView(field, kit.layoutParams(top = 6))
                }
                preview.addView(problem)
                preview.addView(kit.button("3. Save practice lead", true, false, LeadSaveAction(
                    screen, titleField, nameField, phoneField, emailField, text, problem, preview, kit, container, page,
                )), kit.layoutParams(top = 8))
            }
            Unit
        }
        7 -> {
            val tour = f0 as TourPage
            val title = f1 as TextView
            val body = f2 as TextView
            val counter = f3 as TextView
            val dots = f4 as LinearLayout
            val page = f5 as Page
            // On the last step the button finishes the tour instead of advancing.
            if (tour.step < tour.guide.steps.size - 1) { // not yet the last step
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
            val cachedCaps = CapsProbe.compute(connection.client(), models, fields, connection.clock())
            // The memory copy is paired with cacheKey under the connection lock. The stored copy
            // is keyed by url and database.
            synchronized(connection.lock) { connection.cachedCaps = cacheKey to cachedCaps }
            CacheStore.put(url, "caps", database, OdooConnectionManager.capsToJson(cachedCaps))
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
            val options = saver.options
            val info = saver.modelInfo
            val problems = ArrayList<String>()
            try {
                val readBack = ArrayList<String>()
                val nameField = info.nameField
                if (nameField != null && values.has(nameField)) readBack.add(nameField)
                if (keyField != null) readBack.add(keyField.name)
                val company = options.companyId
                val checkCompany = company != null && values.has("company_id")
                if (checkCompany) readBack.add("company_id")
                // Every record carrying this operation key, archived ones and those of other companies included.
                val keyed: JSONArray? = if (keyField != null && readBack.isNotEmpty()) {
                    runCatching {
                        val domain = SaveHelper.keyDomain(keyField, operationKey)
                        val globalScopeContext = JSONObject(DraftUtils.context("active_test" to false).toString())
                            .put("mco_scope", "every")
                        // "id" is always read so the matching row below can be found. At most 10
                        // rows come back.
                        client.searchRead(model, domain, readBack + "id", 10, context = globalScopeContext)
                    }.getOrNull()
                } else {
                    null
                }
                // Only the row for this report's record is reused, which avoids a second read.
                // Other rows only count toward duplicates.
                val existing = keyed?.let { rows ->
                    (0 until rows.length()).map { rows.getJSONObject(it) }.firstOrNull { it.optInt("id") == report.id }
                }
                if (readBack.isNotEmpty()) {
                    // A direct read by id is used when the key search failed, was skipped, or did
                    // not include this record.
                    val record = existing ?: client.read(model, listOf(report.id), readBack).optJSONObject(0)
                    if (record == null) {
                        problems.add("Could not read the record back to verify it.")
                    } else {
                        val expectedName = saver.draft.values[nameField ?: ""] as? String ?: ""
                        problems.addAll(RecordChecks.verify(expectedName, record, info.nameField, keyField?.name,
                            operationKey, if (checkCompany) company else null))
                        // wrongCompany is set even when the message cannot be replaced. Replacing
                        // it needs both the expected company and the record's company_id.
                        if (problems.any { it.startsWith("Record was created in company") }) {
                            report.wrongCompany = true
                            val companyValue = record.optJSONArray("company_id")
                            val index = problems.indexOfFirst { it.startsWith("Record was created in company") }
                            if (companyValue != null && company != null) {
                                problems[index] = CompanyContext.wrongCompanyMessage(
                                    company, companyValue.optInt(0), companyValue.optString(1),
                                )
                            }
                        }
                    }
                }
                if (keyField != null) {
                    // The search result is capped at 10 rows. When it is empty or failed,
                    // countKeyed is asked instead.
                    val count = if (keyed != null && keyed.length() > 0) keyed.length()
                    else SaveHelper.countKeyed(client, keyField, operationKey)
                    if (count > 1) {
                        report.duplicates = count
                        problems.add(count.toString() +
                            " Odoo records carry this operation key: a connection retry created the record twice. Please delete the extra record in Odoo.")
                    }
                }
            } catch (ex: Exception) {
                // Any failure during the checks leaves a note, which makes verified false.
                problems.add("Saved, but could not verify: " + ex.message)
            }
            report.notes.addAll(problems)
            // There are three states. False means problems were found, true only when an operation
            // key was checked, and null when there was no key to check.
            report.verified = if (problems.isNotEmpty()) false else if (keyField != null) true else null
            saver.refresh()
            Unit
        }
        else -> Unit
    }
}
