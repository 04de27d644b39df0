package app.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import app.activity3.FormButtonParser as ActionTools
import app.activity3.Activity2
import app.activity3.ActivityService
import app.activity3.ButtonAction
import app.activity3.ServiceContainer
import app.calls.ActionDispatcher
import app.calls.CaptureController
import app.calls.ActivitySummary
import app.capture.model.OdooClient
import app.domain2.ExpressionEvaluator
import outbox.DraftUtils
import app.util.ListUtils
import app.util.ModelLabelMapper
import app.util.designSettings
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

/**
 * The full-screen form for one Odoo activity, built on [ActivityEditor]: schedule a new activity, edit an existing
 * one, or schedule the next one after [previousAnswers]. Without a record it first asks which record the activity
 * is about.
 */
internal class ActivityForm(
    relatedModel: String? = null,
    relatedId: Int = 0,
    relatedName: String = "",
    private val prefill: JSONObject? = null,
    private val previousAnswers: Activity2? = null,
    private val activity: Activity2? = null,
    private val prefillPlan: ServiceContainer? = null,
    /** When >0, the record picker is limited to this record. */
    private val editRecordId: Int = 0,
) : Page() {
    /** Edits the existing activity [item] (an activity row's menu). */
    constructor(item: Activity2) : this(activity = item)

    /** The record the activity is about. Unset until picked when creating without a record. */
    private var relatedModel: String? = relatedModel
    private var relatedId: Int = relatedId
    private var relatedName: String = relatedName
    lateinit var host: Navigator
    private lateinit var views: CaptureController

    /** The editor for the activity. Null while asking which record to attach. */
    private var controller: ActivityEditor? = null

    /** Save in flight. */
    private var saving: Boolean = false

    /** Id of the plan a new activity is saved under, made once per form. */
    private var planKey: String? = null

    /** When set, no buttons are shown and nothing is saved. */
    private var readOnly: Boolean = false

    /**
     * Lazy because `views` is only assigned in build(); touching this box earlier would fail on
     * the uninitialized `views`.
     */
    private val buttonBox: LinearLayout by lazy {
        LinearLayout(views.source).apply { orientation = LinearLayout.VERTICAL }
    }

    private val contentBox: LinearLayout by lazy {
        LinearLayout(views.source).apply { orientation = LinearLayout.VERTICAL }
    }

    /**
     * Posting through a main-looper handler makes renderButtons run on the UI thread after the
     * current layout pass, not inside build().
     */
    internal val handler = Handler(Looper.getMainLooper())

    /** Key of the buttons last drawn, so the tray is only rebuilt when they change. */
    private var lastRendered = ""

    /**
     * One shared Runnable, so removeCallbacks in onHide/onShow can cancel the exact pending
     * refresh.
     */
    private val refreshTask = Runnable { renderButtons() }

    /** The record picker's query, limited to [editRecordId] when set. */
    private fun buildQuery(): OdooClient {
        var query = host.client
        if (editRecordId > 0) {
            // A one-element id list for [editRecordId], passed to restrictTo for both of its
            // arguments.
            val ids = ListUtils.idList(editRecordId)
            query = query.restrictTo(ids, ids)
        }
        return query
    }

    /** Rebuilds the button tray when the visible buttons or the saving state change. A button is shown unless it
     *  is of an unknown kind or its condition evaluates true against the form's values plus the record id. */
    internal fun renderButtons() {
        val c = controller ?: return
        if (!c.ready && (!c.ready || readOnly)) return
        val shown =
            if (readOnly) {
                emptyList()
            } else {
                val pending = c.store()?.pending?.values() ?: emptyMap()
                val suggestions =
                    c.visibleSuggestions.ifEmpty { ActionTools.standardActions }
                val recordId = c.source?.id
                // A copy, so adding "id" never writes into the store's pending values.
                val values = HashMap<String, Any?>(pending)
                // An unsaved activity has no id, so conditions see `false` rather than a number.
                values["id"] = recordId?.toLong() ?: false
                suggestions.filter {
                    it.action != ButtonAction.UNKNOWN && !ExpressionEvaluator.evalBoolean(it.invisible, values)
                }
            }
        // The saving flag is part of the key so that entering or leaving a save redraws labels
        // even when the same buttons stay visible, e.g. "Save|Discard" + false differs from
        // "Save|Discard" + true.
        val key =
            shown.joinToString("|") { it.label } +
                saving
        if (key == lastRendered) return
        lastRendered = key
        buttonBox.removeAllViews()
        val tray = LinearLayout(views.source)
        tray.orientation = LinearLayout.VERTICAL
        shown.forEachIndexed { i, step ->
            val isSave =
                step.action == ButtonAction.SAVE ||
                    (step.action == ButtonAction.OPEN_CALENDAR && i == 0)
            val label =
                when {
                    // During a save every button except DISCARD reads "Saving…".
                    saving && step.action != ButtonAction.DISCARD -> "Saving…"
                    step.action == ButtonAction.SAVE && activity != null -> "Save"
                    step.action == ButtonAction.OPEN_CALENDAR ->
                        "Open Calendar: schedule as a meeting"
                    else -> step.label
                }
            val tv =
                AssistantUi.createClickableText(
                    views.source,
                    label,
                    isSave,
                    ActionDispatcher(this, 21, step),
                )
            AssistantUi.setDimmed(tv, on = !saving)
            AssistantUi.setMargins(tv, views.source, bottom = 8)
            tray.addView(tv)
        }
        buttonBox.addView(tray)
    }

    /** Saves the activity: an edit sends the form's fields as a patch, a new activity is scheduled under a plan
     *  stored in the app's "plan_plans" folder. */
    private fun submit(model: ConnectionState) {
        val c = controller ?: return
        // A second tap while a save is running, or any tap on a read-only form, does nothing.
        if (saving || readOnly) return
        // The first invalid field is scrolled into view and the save stops before any state
        // changes.
        c.form?.getFirstInvalidView()?.let { invalid ->
            views.scrollToBottom(invalid)
            return
        }
        val plan = c.plan ?: return
        // Set saving and clear the key before drawing so the tray is rebuilt with the "Saving…"
        // labels.
        saving = true
        lastRendered = ""
        renderButtons()
        // Clears the cache rows, which also hold the Back and Open buttons and earlier info rows.
        views.cache.removeAllViews()
        val existing = activity
        if (existing != null) {
            // Edit mode sends only the form's own fields, never res_model_id or res_id; the note goes as HTML.
            val store = c.store()
            val patch: JSONObject
            if (store != null) {
                val fields = store.fields
                val snapshot = store.snapshot()
                val note = snapshot.note
                val values = snapshot.values
                patch = JSONObject()
                for (key in values.keys()) {
                    if (key in fields && key != "res_model_id" && key != "res_id") {
                        patch.put(key, values.get(key))
                    }
                }
                if ("note" in fields) {
                    val noteValue: Any =
                        when {
                            // A blank note is sent as false, not as an empty paragraph.
                            note.isBlank() -> false
                            note.isBlank() -> ""
                            else -> "<p>" + DraftUtils.escapeHtml(note.trim()).replace("\n", "<br/>") + "</p>"
                        }
                    patch.put("note", noteValue)
                }
            } else {
                patch = JSONObject()
            }
            // An empty patch sends no request: saving is undone and the form tells the user
            // nothing changed.
            if (patch.length() == 0) {
                saving = false
                lastRendered = ""
                views.cache.addView(views.buildInfoRow("Nothing was changed."))
                renderButtons()
                return
            }
            host.scope.launch {
                val said = ActivityService.update(host.client, existing, patch)
                c.onDone?.invoke()
                saved(said)
            }
            return
        }
        // The plan id is made on the first new-activity save and reused by later saves from this
        // form.
        val pid = planKey ?: ActivityService.newPlanId().also { planKey = it }
        val bundle = c.form?.getValues() ?: emptyMap()
        val dir = File(views.source.filesDir, "plan_plans")
        // mkdirs leaves an existing folder as it is, so this is repeated on every save.
        dir.mkdirs()
        host.scope.launch {
            saved(c.schedule(pid, plan, bundle, dir, model))
        }
    }

    /** The save is over either way: the buttons come back under the line that tells how it went. */
    private fun saved(said: Result<String>) {
        saving = false
        views.cache.addView(views.buildResultRow(said.getOrElse(CaptureController::getErrorMessage), said.isSuccess))
        renderButtons()
    }

    /**
     * Creates a record named [name] in the model the activity is about, as item [index] (from 0) of a batch;
     * the result is the line the user is told, or the failure.
     */
    fun createRecord(name: String, index: Int): Result<String> = runCatching {
        val model = relatedModel ?: error("No record type chosen.")
        host.client.create(model, JSONObject().put("name", name))
        "Created ${index + 1}: $name"
    }

    override fun build(host: Navigator): View {
        this.host = host
        views = CaptureController(host)
        // Editing: the record comes from the activity.
        activity?.let { a ->
            relatedModel = a.resModel
            relatedId = a.resId
            relatedName = a.resName
        }
        // Order on screen: content, then the button tray, then the cache rows with navigation and
        // messages.
        views.rows.addView(contentLayout())
        views.rows.addView(buttonBox)
        views.rows.addView(views.cache)
        // The editor is shown only when both the model and a positive id are known; otherwise the
        // record picker comes first.
        if (relatedModel != null && relatedId > 0) {
            showEditor()
        } else {
            // No record yet: ask which one first, then mount the editor for it.
            contentLayout().removeAllViews()
            contentLayout().addView(
                views.rowView.createText(
                    "Which record is this activity about?",
                    15f,
                    designSettings().textColor,
                    bold = true,
                ),
            )
            contentLayout().addView(
                views.rowView.createCaption(
                    "Odoo attaches every activity to a record: a lead, contact, task, applicant or project.",
                    12f,
                ),
            )
            contentLayout().addView(
                RecordPicker(
                    context = views.source,
                    scope = host.scope,
                    makeQuery = ::buildQuery,
                    requestedCategory = ActivitySummary.ACTIVITY,
                    onPick = { model, id, name ->
                        relatedModel = model
                        relatedId = id
                        relatedName = name
                        showEditor()
                    },
                ).root,
            )
        }
        // First button render, deferred until after build returns.
        handler.post(refreshTask)
        return views.view
    }

    override fun getTitle(): String
        =
            when {
                activity != null -> "Edit activity"
                prefill != null -> "Next activity"
                else -> "Schedule activity"
            }

    private fun contentLayout(): LinearLayout = contentBox

    /** The editor itself, mounted once the record is known. */
    private fun showEditor() {
        contentLayout().removeAllViews()
        // With no model the content stays cleared.
        val model = relatedModel ?: return
        contentLayout().addView(
            views.rowView
                .createPaddedLayout(designSettings().inputBoxBg)
                .apply {
                    addView(views.rowView.createCaption("Related record", 11f))
                    val label = ModelLabelMapper.labelForModel(model)
                    // An empty name falls back to the id, e.g. "#42".
                    val shown = relatedName.ifEmpty { "#" + relatedId }
                    addView(views.rowView.createText("$label: $shown", 14f, designSettings().textColor, bold = true))
                    previousAnswers?.let { prev ->
                        addView(
                            views.rowView.createCaption(
                                "Next step after: ${prev.activityTypeName} - ${prev.displaySummary()}",
                                12f,
                            ),
                        )
                    }
                },
        )
        val e =
            ActivityEditor(
                context = views.source,
                scope = host.scope,
                onChange = ::renderButtons,
                model = model,
                resId = relatedId,
                prefill = prefill,
                seedFrom = activity,
                prefillPlan = prefillPlan,
                onReady = { addNavigationButtons(this) },
                submit = ::submit,
            ).also { controller = it }
        contentLayout().addView(e.container)
        e.reload()
    }

    override fun onHide() = handler.removeCallbacks(refreshTask)

    override fun onShow() {
        // onShow can come before build; renderButtons would then reach the uninitialized `views`
        // through the lazy boxes.
        if (!::views.isInitialized) return
        // Remove before posting so at most one refresh is pending.
        handler.removeCallbacks(refreshTask)
        handler.post(refreshTask)
    }

    /** Saves with [mode] (the form's Save / Done / Done and next buttons). */
    fun select(mode: ConnectionState) = submit(mode)

    /** The editor, the record it is about and the plan the form was opened with, as the form's buttons read them. */
    val editor: ActivityEditor? get() = controller
    val model: String? get() = relatedModel
    val recordId: Int get() = relatedId
    val recordName: String get() = relatedName
    val planContext: ServiceContainer? get() = prefillPlan

    companion object {
        /** Adds "Back" and, when the record is known, a link that opens it in Odoo. */
        fun addNavigationButtons(form: ActivityForm) {
            val buttons = form.views.cache
            val nav =
                AssistantUi.createClickableText(form.views.source, "Back", dark = true) {
                    form.host.back()
                }
            AssistantUi.setMargins(nav, form.views.source, bottom = 10)
            buttons.addView(nav)
            // Open the related record in Odoo.
            val recordId = form.relatedId.takeIf { it > 0 } ?: return
            val record = form.relatedModel ?: return
            val open =
                AssistantUi.createClickableText(
                    form.views.source,
                    "Open ${ModelLabelMapper.labelForModel(record).lowercase()} in Odoo",
                    dark = false,
                ) {
                    form.host.openInOdoo(record, recordId)
                }
            AssistantUi.setMargins(open, form.views.source, bottom = 8)
            buttons.addView(open)
        }
    }
}
