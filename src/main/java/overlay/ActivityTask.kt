/*
 * Runs one of four UI or data actions chosen by kind, with the three untyped slots primary,
 * secondary and tertiary cast to whatever that action needs. Kind 0 saves a record priority on the
 * panel's executor and posts the result to the panel handler. Kind 1 reads the user's due
 * activities and adds a phone number taken from each linked record. Kind 2 shows a follow-up date
 * dialog, and any other kind launches a removal coroutine. The secondary constructors fix kinds 1
 * and 2, so the other kinds come only from the primary constructor, and each cast throws if a slot
 * holds the wrong type.
 */
package overlay

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.TextView

import app.activity2.ActRow
import app.activity2.ActivityRepository
import app.activity3.PlanStatusEntry
import app.action.DateChoiceListener
import app.capture.model.ApiException
import app.velmelor.DeadlineCalendar
import app.velmelor.optSecondString
import app.velmelor.optStringOrEmpty
import app.odoo.sync.ActionResult
import app.odoo.sync.CtxRecord
import app.odoo.sync.SetPriorityAction
import app.assist.state.FactMapper
import app.capture.model.OdooErrors
import app.dispatch.OdooHelper2
import app.rules.formatRelativeDate
import app.ui.Navigator
import app.ui.OdooRemovalTask
import outbox.DraftUtils

import java.time.LocalDate

import kotlinx.coroutines.launch

/**
 * Being a () -> Any, it does nothing until invoked; every kind returns Unit except kind 1, which
 * returns a List of ActRow.
 */
internal class ActivityTask(
    val userId: Int,
    val kind: Int,
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
) : () -> Any {
    constructor(navigator: Navigator, msg: String, userId: Int, name: String) : this(userId, 2, navigator, msg, name)
    constructor(repo: ActivityRepository, userId: Int, today: LocalDate, callerId: DeadlineCalendar) : this(userId, 1, repo, today, callerId)
    @Override
    override fun invoke(): Any {
        // These local names fit kind 1 only; the other branches recast the same slots as a
        // TextView, Navigator, message string or entry.
        val callerId = tertiary
        val today = secondary
        val repo = primary
        return when (kind) {
            0 -> {
                val tv = repo as TextView
                val panel = today as ContextPanelView
                val record = callerId as CtxRecord
                // The status view shows a pending text before the background call starts, and
                // TextStateListener later receives the ActionResult.
                tv.visibility = View.VISIBLE
                tv.setTextColor(panel.theme.textSecondary)
                tv.text = "Saving…"
                val callbacks = panel.callbacks
                val listener = TextStateListener(tv, panel, 1)
                // userId carries the chosen priority level here; SetPriorityAction writes it with the
                // client of the record's company, and the outcome is posted to the main looper.
                callbacks.executor.execute {
                    // Any exception from the call becomes a failed ActionResult with a described
                    // message, so the listener is posted whether the save succeeds or fails.
                    val result = runCatching {
                        SetPriorityAction(OdooHelper2(FactMapper(23), null), record.companyId, record.model, record.id, userId)()
                    }.getOrElse { ActionResult(false, OdooErrors.describeText(it)) }
                    callbacks.handler.post { listener(result) }
                }
                Unit
            }
            1 -> {
                val repo = repo as ActivityRepository
                val client = repo.client
                val today = today as LocalDate
                val callerId = callerId as DeadlineCalendar
                val skippable = ActivityRepository.skippableErrors
                val activityFields = repo.fetchRecord("mail.activity")
                val wanted = listOf("res_model", "res_id", "res_name", "summary", "activity_type_id", "date_deadline")
                // When the field metadata is null every wanted field is requested; otherwise
                // fields the server lacks are dropped before the read.
                val activityFieldList = wanted.filter { activityFields == null || activityFields.has(it) }
                val order = "date_deadline asc, id asc"
                // Only activities assigned to userId and due on or before today are read, at most
                // 100 of them, earliest deadline first with id breaking ties.
                val data = client.searchRead("mail.activity", DraftUtils.jsonArray(DraftUtils.jsonArray("user_id", "=", userId), DraftUtils.jsonArray("date_deadline", "<=", today.toString())), activityFieldList, 100, order)
                val all = (0 until data.length()).map { data.getJSONObject(it) }
                // Activities without a positive res_id are left out of the phone lookup only; they
                // stay in all and can still become rows.
                val fields = all.filter { it.optInt("res_id") > 0 }
                val pairs = fields.map { Pair(optStringOrEmpty("res_model", it), it.optInt("res_id")) }
                val phoneByIds = HashMap<Pair<String, Int>, String>()
                val phoneFields = listOf("phone", "mobile")
                val grouped = listOf(Pair("crm.lead", phoneFields), Pair("res.partner", listOf("phone", "mobile")), Pair("hr.applicant", listOf("partner_phone", "partner_mobile")))
                // Look up a phone number for the records linked to the activities, at most 100 per model
                for ((model, wantedFields) in grouped) {
                    // Ids are deduplicated per model, so ten activities on one lead lead to
                    // reading that lead once.
                    val ids = pairs.filter { it.first == model }.map { it.second }.distinct().take(100)
                    if (ids.isNotEmpty()) {
                        // A model without metadata, or lacking every one of its phone fields, is
                        // skipped.
                        val fields = repo.fetchRecord(model) ?: continue
                        val present = wantedFields.filter { fields.has(it) }
                        if (present.isEmpty()) continue
                        val byId = try {
                            client.read(model, ids, present)
                        } catch (e: ApiException) {
                            // ApiException codes found in skippableErrors are rethrown and end the
                            // whole load; any other code only skips this model's phones.
                            if (skippable.contains(e.code)) throw e;  else continue
                        }
                        for (j in 0 until byId.length()) {
                            val item = byId.getJSONObject(j)
                            // Fields are tried in listed order, so an empty phone falls back to
                            // mobile; a record with neither gets no map entry.
                            val chosen = present.map { optStringOrEmpty(it, item) }.firstOrNull { it.isNotEmpty() } ?: ""
                            if (chosen.isNotEmpty()) {
                                phoneByIds[Pair(model, item.getInt("id"))] = chosen
                            }
                        }
                    }
                }
                // Activities whose date_deadline the DeadlineCalendar cannot parse are dropped
                // from the result.
                all.mapNotNull { item ->
                    val parsed = callerId.parseDate(optStringOrEmpty("date_deadline", item))
                    if (parsed != null) {
                        val m = optStringOrEmpty("res_model", item)
                        val id = item.optInt("res_id")
                        // Without a linked model and positive id, the row points at the activity
                        // itself, using its own id as resId; the phone lookup on that pair then
                        // misses and gives an empty string.
                        val openable = m.isNotEmpty() && id > 0
                        ActRow(
                            item.getInt("id"), // id
                            if (openable) m else "mail.activity", // model
                            if (openable) id else item.getInt("id"), // resId
                            optStringOrEmpty("res_name", item), // recordName
                            optStringOrEmpty("summary", item), // summary
                            optSecondString("activity_type_id", item), // activityType
                            parsed, // dueDate
                            phoneByIds[Pair(m, id)] ?: "") // phone
                    } else {
                        null
                    }
                }
            }
            2 -> {
                val navigator = repo as Navigator
                val msg = today as String
                val name = callerId as String
                val ctx = navigator.getContext()
                val activity = ctx as? Activity
                // Without an Activity context no dialog can be shown, so only the title is set.
                if (activity == null) {
                    navigator.setTitle("Open the app to schedule.")
                } else {
                    val today = LocalDate.now()
                    val options = listOf(Pair(0, "Today"), Pair(1, "Tomorrow"), Pair(3, "In 3 days"), Pair(7, "In a week"))
                    // Each option pairs a day offset with a label; offset 3, for example, shows
                    // "In 3 days" followed by today plus three days formatted relative to today.
                    val entries = options.map { Pair(it.second, formatRelativeDate(today.plusDays(it.first.toLong()), today)) }
                    (AlertDialog.Builder(activity).setTitle("Follow up with $name")
                        .setItems(entries.map { "${it.first} (${it.second})" }.toTypedArray(), DateChoiceListener(today, options, navigator, activity, msg, userId))
                        .setNegativeButton("Cancel", null)).show()
                }
                Unit
            }
            else -> {
                val navigator = repo as Navigator
                val entry = today as PlanStatusEntry
                val reason = callerId as String
                // The removal runs as a coroutine in the navigator's scope, so this call returns
                // without waiting for it.
                navigator.getScope().launch(block = OdooRemovalTask(navigator, entry, reason, userId))
                Unit
            }
        }
    }
}
