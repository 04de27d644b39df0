/*
 * Performs one NoteComposer action picked by the integer step, and always returns Unit. Small
 * steps clear a field and rebuild choices, close the overlay or send a prefilled action to
 * OverlayService. Steps 7 and 8 fetch remote data, swallow failures and post the result to the
 * main thread through an ActionDispatcher. Step 10 validates the form, turns it into a
 * CallSavePlan of notes, an activity and a stage change, and starts a SaveTask in the background.
 * composer.shown, set when that save starts, stops later steps from closing the overlay or saving
 * again.
 */
package app.calls

import app.capture.model.CapturePlan
import app.capture.model.IdNameRecord
import app.capture.model.OdooModels
import app.capture.model.SaveOptions
import app.capture.model.SessionManager
import app.capture.model.SourceInfo
import app.capture.model.TargetRef
import app.dispatch.OdooHelper2
import app.odoo.sync2.OdooAdapter
import app.text2.StringUtils
import app.ui3.Tone
import com.synoria.capture.service.OverlayService
import common.MapUtils
import kotlin.Pair as Pair2
import o5.a_2
import org.json.JSONArray
import outbox.DraftUtils

class SaveCallLambda(
    val controller: NoteComposer,
    val step: Int,
) : a_2 {
    override fun a(): Any {
        val step = this.step
        val empty = ""
        when (step) {
            0 -> {
                val composer = this.controller
                // model.contact holds the chosen stage, which step 10 turns into the StageChange,
                // so it is cleared before populateStages rebuilds the choices.
                composer.model.contact = null
                composer.populateStages()
            }
            1 -> this.controller.removeOverlay()
            2 -> {
                val composer = this.controller
                composer.removeOverlay()
                val model = composer.model
                // The prefilled action is sent only when contactsSync is set; otherwise this step
                // only closes the overlay.
                if (CallOverlayManager.contactsSync != null) {
                    val call = model.call
                    val number = call.number
                    val prefill = CallOverlayManager.describeCall(number ?: empty, call)
                    OverlayService.send(app.calls.ActionLambda(prefill, 0))
                }
            }
            // Same as step 2, but sends an OverlayAction tagged "contact" instead of an
            // ActionLambda.
            3 -> {
                val composer = this.controller
                composer.removeOverlay()
                val model = composer.model
                if (CallOverlayManager.contactsSync != null) {
                    val call = model.call
                    val number = call.number
                    val prefill = CallOverlayManager.describeCall(number ?: empty, call)
                    OverlayService.send(OverlayAction(0, prefill, "contact"))
                }
            }
            // Behaves like step 1.
            4 -> this.controller.removeOverlay()
            5 -> {
                val composer = this.controller
                val model = composer.model
                // copy keeps every other follow-up field and drops only the assignee before the
                // type and assignee lists are rebuilt.
                model.followUp = model.followUp.copy(assignee = null)
                composer.populateTypesAndAssignees()
            }
            6 -> {
                val composer = this.controller
                val entry = composer.model.concreteMatch
                // With no concrete match, the overlay stays open and no record is opened.
                if (entry != null) {
                    composer.removeOverlay()
                    OverlayService.send { it.openRecord(entry.recordId, entry.kind.model) }
                }
            }
            7 -> {
                val composer = this.controller
                var sheet: SheetData? = null
                try {
                    // A failure in any of the three loads leaves sheet null, and that null is
                    // still posted, so step 8 of the dispatcher receives null.
                    val client = SessionManager.fallbackInstance.client()
                    val service = SalesTeamService(client)
                    val types = service.loadActivityTypes()
                    // Users whose share flag is false are asked for first; if none come back, the
                    // call is repeated with an empty filter array.
                    val users = service.loadUsers(
                        DraftUtils.jsonArray(DraftUtils.jsonArray("share", "=", false)),
                    )
                    sheet = SheetData(types, if (users.isEmpty()) service.loadUsers(JSONArray()) else users, service.loadStages())
                } catch (e: Exception) {
                }
                OdooAdapter.postToMainThread(ActionDispatcher(sheet, 8, composer))
            }
            8 -> {
                val composer = this.controller
                val activities = try {
                    // Activities are read for every lookup match. On failure, an OdooHelper2 with
                    // a readable message and an empty list replaces the result, so code 11 gets a
                    // value either way.
                    OdooAdapter.loadActivities(composer.model.lookup.matches)
                } catch (e: Exception) {
                    OdooHelper2("Could not read activities from Odoo.", emptyList<Nothing>())
                }
                OdooAdapter.postToMainThread(ActionDispatcher(composer, 11, activities))
            }
            9 -> {
                val composer = this.controller
                // shown is true once step 10 has started a save, so closing is skipped while it
                // runs.
                if (!composer.shown) {
                    composer.removeOverlay()
                }
            }
            10 -> {
                val composer = this.controller
                val model = composer.model
                // After a save has started, another tap does nothing; in editing mode the button
                // only closes the overlay.
                if (!composer.shown) {
                    if (composer.editing) {
                        composer.removeOverlay()
                    } else {
                        val today = model.date
                        val selectedKeys = model.keys
                        val lookup = model.lookup
                        val firstMatch = lookup.firstMatch()
                        val matches = lookup.matches
                        // The first failing rule yields the error text, and null means the form is
                        // valid; return@check leaves the run block early with a message.
                        val message: String? = run check@{
                            when {
                                // Without any match there is no record to attach a note, activity
                                // or stage to.
                                firstMatch == null -> "This number is not in Odoo yet - create a lead from it."
                                // A custom schedule needs a parseable date, an empty or parseable
                                // time, and a date no earlier than today before the shared content
                                // checks run; on day D, the hint suggests D plus one.
                                model.scheduleType == "custom" -> {
                                    if (DraftUtils.parseDate(model.followUp.dateText) == null) {
                                        "Type the date as yyyy-mm-dd, for example ${today.plusDays(1L).format(DraftUtils.DATE_FORMAT)}."
                                    } else if (!StringUtils.isBlank(model.followUp.timeText) &&
                                        DraftUtils.parseTime(model.followUp.timeText) == null
                                    ) {
                                        "Type the time as hh:mm, for example 10:30, or leave it empty."
                                    } else {
                                        // checkNotNull cannot fail here, because the same text was
                                        // parsed successfully just above.
                                        val date = checkNotNull(DraftUtils.parseDate(model.followUp.dateText))
                                        if (date.isBefore(today)) {
                                            "The due date is in the past."
                                        } else {
                                            if (model.summaryText().isEmpty() && model.scheduleType == null && model.contact == null) {
                                                return@check "Nothing to save: tick \"Log this call\", write a note, schedule an activity or pick a stage."
                                            }
                                            // A note needs at least one match whose key is among
                                            // the selected keys; an empty match list always fails.
                                            if (model.summaryText().isNotEmpty() &&
                                                (matches.isEmpty() || matches.none { CallDetails.keyOf(it) in selectedKeys })
                                            ) {
                                                return@check "Choose at least one Odoo record for the call note."
                                            }
                                            null
                                        }
                                    }
                                }
                                // With no note, no schedule type and no stage, there is nothing to
                                // write.
                                model.summaryText().isEmpty() && model.scheduleType == null && model.contact == null -> {
                                    "Nothing to save: tick \"Log this call\", write a note, schedule an activity or pick a stage."
                                }
                                // The same record check as in the custom branch, applied when no
                                // custom date is involved.
                                model.summaryText().isNotEmpty() && (matches.isEmpty() || matches.none { CallDetails.keyOf(it) in selectedKeys }) -> {
                                    "Choose at least one Odoo record for the call note."
                                }
                                else -> null
                            }
                        }
                        if (message != null) {
                            // Validation errors are shown in the danger tone, and nothing is
                            // saved.
                            composer.showResult(message, Tone.Danger)
                        } else {
                            val match = lookup.firstMatch()
                            val plan = if (match == null) {
                                CallSavePlan(emptyList(), null, null)
                            } else {
                                val call = model.call
                                val startedAt = call.startedAt
                                val callKey = call.key
                                val memo = model.memo
                                // One SourceInfo, stamped with the call's start time and the memo,
                                // is shared by every note and by the activity.
                                val source = SourceInfo(
                                    appLabel = "Phone call",
                                    capturedAtMillis = startedAt,
                                    capturedBy = memo,
                                    originalText = "",
                                    manual = false,
                                    method = "Call",
                                )
                                val summary = model.summaryText()
                                // An empty summary means no notes, even when records are selected.
                                val notes = if (summary.isEmpty()) {
                                    emptyList<Nothing>()
                                } else {
                                    // One note per selected record; distinctBy on the key keeps
                                    // only the first of any duplicate matches.
                                    matches.filter { CallDetails.keyOf(it) in selectedKeys }.distinctBy { CallDetails.keyOf(it) }.map { record ->
                                        val kind = record.kind
                                        val recordId = record.recordId
                                        val modelName = kind.model
                                        // The target label falls back to the record name when the
                                        // title is empty.
                                        val target = TargetRef(
                                            modelName,
                                            IdNameRecord(
                                                recordId,
                                                record.title.ifEmpty { record.name },
                                            ),
                                        )
                                        // expectCompanyId is passed only for a positive company
                                        // id; zero or negative ids become null.
                                        val options = SaveOptions(
                                            false,
                                            expectCompanyId = record.companyId.takeIf { companyId -> companyId > 0 },
                                        )
                                        // The token is built from the call key, the letter l, and
                                        // the record's model, id and summary text.
                                        CapturePlan(
                                            SimSupport.makeCallToken(callKey, "l", "${record.kind.model}:$recordId:$summary"),
                                            OdooModels.noteModel,
                                            MapUtils.mapOfPairs(
                                                Pair2("_target", target),
                                                Pair2("body", summary),
                                            ),
                                            source,
                                            null,
                                            null,
                                            target = target,
                                            note = summary,
                                            options = options,
                                        )
                                    }
                                }
                                // The activity goes on the concrete match when there is one, and
                                // otherwise on the first match.
                                val primary = model.concreteMatch ?: match
                                val primaryId = primary.recordId
                                val primaryKind = primary.kind
                                val primaryModel = primaryKind.model
                                val primaryTarget = TargetRef(
                                    primaryModel,
                                    IdNameRecord(
                                        primaryId,
                                        primary.title.ifEmpty { primary.name },
                                    ),
                                )
                                val primaryOptions = SaveOptions(
                                    false,
                                    expectCompanyId = primary.companyId.takeIf { it > 0 },
                                )
                                val schedule = model.buildSchedule()
                                // A null result from buildSchedule means no activity.
                                // LinkedHashMap keeps keys in insertion order, and
                                // activity_type_id and user_id are added only when set.
                                val activity = schedule?.let {
                                    val assignee = it.assignee
                                    val type = it.type
                                    val dueDate = it.date
                                    val activitySummary = it.summary
                                    val values = LinkedHashMap<String, Any?>()
                                    values["_target"] = primaryTarget
                                    values["summary"] = activitySummary
                                    values["date_deadline"] = dueDate.format(DraftUtils.DATE_FORMAT)
                                    if (type != null) {
                                        values["activity_type_id"] = type
                                    }
                                    if (assignee != null) {
                                        values["user_id"] = assignee
                                    }
                                    values["note"] = it.note
                                    CapturePlan(
                                        SimSupport.makeCallToken(callKey, "a", "$primaryModel:$primaryId:$activitySummary$dueDate${type?.recordId ?: 0}${assignee?.recordId ?: 0}"),
                                        app.capture.model.OdooModels.activityModel,
                                        values,
                                        source,
                                        null,
                                        null,
                                        target = primaryTarget,
                                        options = primaryOptions,
                                    )
                                }
                                val stage = model.contact
                                // The stage change uses the first match, not the concrete match,
                                // and is built only when that match is a LEAD and a stage was
                                // picked.
                                val stageChange = if (match.kind == ResultKind.LEAD && stage != null) {
                                    StageChange(
                                        match.kind.model,
                                        match.recordId,
                                        stage,
                                        match.companyId,
                                    )
                                } else null
                                CallSavePlan(notes, activity, stageChange)
                            }
                            // This check runs again after the plan is built: for example, a picked
                            // stage alone yields nothing when the first match is not a lead.
                            if (plan.notes.isEmpty() && plan.activity == null && plan.stageChange == null) {
                                composer.showResult("Nothing to save. Add a note, switch on Log this call, or pick an activity.", Tone.Warning)
                            } else {
                                // Setting shown here makes step 9, step 10 and the default step
                                // ignore later taps and close requests while the save runs.
                                composer.shown = true
                                val savedAt = System.currentTimeMillis()
                                composer.saveBtn.setEnabled(false)
                                composer.saveBtn.setSecondary("Saving...", true)
                                composer.results.removeAllViews()
                                // savedAt records when the save started and is passed to SaveTask
                                // along with the plan.
                                OdooAdapter.executeOnBackground(SaveTask(composer, plan, savedAt))
                            }
                        }
                    }
                }
            }
            else -> {
                // Any other step behaves like step 9.
                val composer = this.controller
                if (!composer.shown) {
                    composer.removeOverlay()
                }
            }
        }
        return Unit
    }
}
