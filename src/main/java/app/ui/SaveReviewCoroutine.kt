/*
 * Runs one of two suspend jobs for the capture form, chosen by kind. Kind 0 builds a save plan and
 * saves it directly, unless review-before-save is on. In that case it turns the plan into titled
 * ReviewSection rows, warnings and a confirm label, then swaps the editor and action bar for a
 * ReviewCard whose back and confirm actions go back to the form or save the plan. Any other kind
 * runs startup: it loads chips once and fetches server status off the main thread. Only when
 * connected does it load the user and the model catalog, then it runs a final startup step and
 * refreshes search.
 */
package app.ui

import android.view.View
import android.widget.LinearLayout
import app.LoadTask
import app.ui3.ValueMapper
import app.ui3.joinToString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.domain2.DateFormats
import model.FieldChange
import app.capture.model.FieldType
import model.ModelCatalog
import model.NamedRef
import model.ReviewSection
import model.SaveMode
import model.SavePlans
import model.ServerStatus
import model.TargetRecord
import app.form.AppSettings
import shared.ReviewData
import shared.SearchPanel
import app.format.Formats
import java.time.LocalDateTime
import java.util.Locale
import kotlin.math.max
import app.capture.model.attachments
import app.capture.model.model
import app.capture.model.ref
import app.capture.model.screenshot
import app.capture.model.tickedFields

class SaveReviewCoroutine(private val host: CaptureFormPanel, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                // The finally resets saving whether buildSavePlan returns or throws. A null plan
                // ends the job with nothing saved or shown.
                val plan = try {
                    host.buildSavePlan()
                } finally {
                    host.saving = false
                }
                if (plan == null) return
                if (AppSettings.INSTANCE.settings().reviewBeforeSave) {
                    val ctx = host.context
                    val search = host.recordSearch
                    // The current record's display name, minus a trailing " (archived)" marker, is
                    // the preferred target name; for example "Acme (archived)" becomes "Acme".
                    val archivedName = host.recordState.current()?.displayName?.removeSuffix(" (archived)")
                    val changes = host.diff?.changes
                    val options = plan.options
                    val screenshot = plan.screenshot
                    val values = plan.values
                    val model = plan.model
                    val mode = SavePlans.modeOf(plan)
                    val sections = ArrayList<ReviewSection>()
                    val warnings = ArrayList<String>()
                    val warning = SavePlans.warningFor(plan)
                    if (warning != null) {
                        warnings.add(warning)
                    }
                    // Falls back to the plan's target, then to a TargetRecord stored under the
                    // _target value key, then to an empty string.
                    val targetName = archivedName ?: run {
                        val target = plan.target ?: values["_target"] as? TargetRecord
                        target?.ref?.name ?: ""
                    }
                    // Ordinals: 2 = note, 3 = update, 4 = attach, anything else = new record.
                    when (mode.ordinal) {
                        2 -> {
                            val title = "Add note to \u201c$targetName\u201d"
                            val note = Formats.clip(600, SavePlans.noteText(plan))
                            sections.add(ReviewSection(title, listOf(Pair("Note", note))))
                        }
                        3 -> {
                            var ticked: List<FieldChange> = emptyList()
                            if (changes != null) {
                                // A null tickedFields set lets every change through; otherwise
                                // only changes whose key is ticked are kept. With no diff, the
                                // list stays empty and the warning below is added.
                                ticked = changes.filter { change ->
                                    val tickedKeys = plan.tickedFields
                                    tickedKeys == null || tickedKeys.contains(change.key)
                                }
                            }
                            if (ticked.isEmpty()) {
                                warnings.add("No field is ticked: nothing would change.")
                            }
                            val title = "Update \u201c$targetName\u201d"
                            // An empty old value shows as "(empty)", so a row reads for example
                            // "(empty) → 42".
                            val rows = ticked.map { change ->
                                val old = if (change.oldValue.isEmpty()) "(empty)" else change.oldValue
                                Pair(change.label, "$old \u2192 ${change.newValue}")
                            }
                            sections.add(ReviewSection(title, rows))
                        }
                        4 -> {
                            val title = "Attach to \u201c$targetName\u201d"
                            sections.add(ReviewSection(title, emptyList()))
                        }
                        else -> {
                            val modelLabel = model.label.lowercase(Locale.ROOT)
                            // For example, a model labelled "Task" that has a parent, with target
                            // "Website", gives "New task on “Website”"; without a parent or a
                            // target name it is just "New task".
                            val title = "New $modelLabel" +
                                if (model.hasParent && targetName.isNotEmpty()) " on \u201c$targetName\u201d" else ""
                            // Fields whose names start with an underscore, such as _target, are
                            // never listed.
                            val visible = model.fields.filter { !it.name.startsWith("_") }
                            val rows = ArrayList<Pair<String, String>>()
                            for (field in visible) {
                                val value = values[field.name]
                                // Null and false give empty text, so unset fields and unchecked
                                // booleans are left out of the review, while true shows as Yes.
                                val text = if (value != null && value != false) {
                                    when {
                                        value is NamedRef -> value.name
                                        value is TargetRecord -> value.ref.name
                                        value is List<*> -> value.joinToString(", ", transform = ValueMapper(29))
                                        value is LocalDateTime -> value.format(DateFormats.DISPLAY)
                                        value == true -> "Yes"
                                        // A selection value is shown by its option label when an
                                        // option key matches its string form, and otherwise by the
                                        // raw value.
                                        field.type == FieldType.SELECT ->
                                            field.options.firstOrNull { it.first == value.toString() }?.second
                                                ?: value.toString()
                                        else -> value.toString().trim()
                                    }
                                } else {
                                    ""
                                }
                                // Non-empty text is passed through Formats.clip with 400 before
                                // display; empty text drops the row entirely.
                                val row = if (text.isEmpty()) null else Pair(field.label, Formats.clip(400, text))
                                if (row != null) {
                                    rows.add(row)
                                }
                            }
                            sections.add(ReviewSection(title, rows))
                        }
                    }
                    var followUp = plan.followUp
                    if (followUp != null) {
                        // The follow-up is discarded for models without activity support and for
                        // note or attach saves, so it appears only for the other modes on models
                        // that support activities.
                        if (!model.supportsActivities || mode == SaveMode.NOTE || mode == SaveMode.ATTACH) {
                            followUp = null
                        }
                        if (followUp != null) {
                            var summary = followUp.summary
                            // A blank summary becomes "Follow up", and the row reads "due <date>",
                            // plus " · <assignee>" when one is set.
                            if (summary.isBlank()) {
                                summary = "Follow up"
                            }
                            val assignee = followUp.assignee
                            val who = if (assignee != null) " \u00b7 ${assignee.name}" else ""
                            val due = "due ${followUp.due}$who"
                            sections.add(ReviewSection("Follow-up activity", listOf(Pair(summary, due))))
                        }
                    }
                    val files = ArrayList<Pair<String, String>>()
                    if (screenshot != null) {
                        // Integer division means a 900-byte screenshot shows "0 KB", whereas
                        // attachments below are floored at 1 KB with max.
                        files.add(Pair("Screenshot", "${screenshot.size / 1024} KB"))
                    }
                    // Attachments that share a dedupKey are listed only once.
                    for (attachment in plan.attachments.distinctBy { it.dedupKey() }) {
                        files.add(Pair(attachment.fileName, "${max(1, attachment.data.size / 1024)} KB"))
                    }
                    if (files.isNotEmpty()) {
                        sections.add(ReviewSection("Attachments", files))
                    }
                    val together = ArrayList<Pair<String, String>>()
                    // Provenance applies only to new records and notes. If provenanceLines returns
                    // nothing, "Saved together" states that the origin is not saved.
                    if (mode == SaveMode.NEW || mode == SaveMode.NOTE) {
                        val lines = SavePlans.provenanceLines(plan.source, screenshot != null, options)
                        if (lines.isNotEmpty()) {
                            val rows = lines.map { (label, value) -> Pair(label, value) }
                            sections.add(ReviewSection("Where it came from (saved in the notes)", rows))
                        } else {
                            together.add(Pair("Where it came from", "not saved"))
                        }
                    }
                    // The log-note choice is shown only for new records on models without a
                    // parent.
                    if (mode == SaveMode.NEW && !model.hasParent) {
                        together.add(Pair("Log note in the chatter", if (options.logNote) "yes" else "no"))
                    }
                    if (together.isNotEmpty()) {
                        sections.add(ReviewSection("Saved together", together))
                    }
                    // Uses the same ordinal mapping as the section titles above, so the button
                    // matches the plan's mode.
                    val confirmLabel = when (mode.ordinal) {
                        2 -> "Confirm & add note"
                        3 -> "Confirm & update"
                        4 -> "Confirm & attach"
                        else -> "Confirm & save"
                    }
                    val data = ReviewData(sections, confirmLabel, warnings, 25)
                    // The review container is cleared first so a repeated review doesn't add a
                    // second card. With a record search, its panel goes above the card and starts
                    // with an empty query.
                    host.reviewView().removeAllViews()
                    if (search != null) {
                        val panel = SearchPanel(ctx, search.model())
                        val group = host.reviewView()
                        val root = panel.root as LinearLayout
                        ViewStyles.style(root, ctx, null, 10, null, null, 26)
                        group.addView(root)
                        panel.search("")
                    }
                    val group = host.reviewView()
                    val onBack = ScreenAction(host, 19)
                    val onConfirm = PlanAction(host, plan, 1)
                    group.addView(ReviewCard(ctx, data, onBack, onConfirm).root as LinearLayout)
                    // Clearing the editor and hiding its scroll view and the action bar leaves
                    // only the review visible until the back or confirm action runs.
                    host.editorView().removeAllViews()
                    host.reviewView().visibility = View.VISIBLE
                    host.editorScroll().visibility = View.GONE
                    host.actionBar().visibility = View.GONE
                    host.onReviewShown()
                    return
                }
                host.saveDirect(plan)
                return
            }
            else -> {
                // StartupStep 0 runs only until it first completes. chipsLoaded is set after it
                // returns, so an exception leaves the flag false and the step runs again on the
                // next start.
                if (!host.chipsLoaded) {
                    withContext(Dispatchers.Default, StartupStep(host, 0))
                    host.chipsLoaded = true
                }
                // The status call runs on Dispatchers.Default. A null or disconnected result
                // clears the catalog, refreshes the now-empty model list and returns before the
                // user and catalog are loaded.
                val state = withContext(Dispatchers.Default, ServerCall(3)) as ServerStatus?
                host.connectionState = state
                host.showStatus(state)
                if (state == null || !state.connected) {
                    host.modelCatalog = null
                    host.refreshModels()
                    host.updateViews()
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val userResult = withContext(Dispatchers.Default, ServerCall(4)) as Result<NamedRef>
                userResult.onSuccess {
                    host.user = it
                    host.userBadge?.refresh()
                }.onFailure {
                    host.showError(it)
                }
                val enabled = AppSettings.INSTANCE.settings().allowedActions
                // An empty allowed-actions setting is passed to LoadTask as null rather than as an
                // empty collection.
                val modelsToLoad = if (enabled.isEmpty()) null else enabled
                @Suppress("UNCHECKED_CAST")
                val catalogResult = withContext(Dispatchers.Default, LoadTask(modelsToLoad, 13)) as Result<ModelCatalog>
                catalogResult.onSuccess {
                    host.modelCatalog = it
                    host.refreshModels()
                    host.updateViews()
                }.onFailure {
                    host.showError(it)
                }
                // StartupStep 1 runs after the catalog attempt, whether it succeeded or failed.
                withContext(Dispatchers.Default, StartupStep(host, 1))
                // With a record search present, the search panel is shown and refreshed with an
                // empty query.
                if (host.recordSearch != null) {
                    host.showSearchPanel()
                    host.searchPanel?.search("")
                }
                return
            }
        }
    }
}
