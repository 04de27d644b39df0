package app.ui

import android.app.AlertDialog
import android.content.Context
import android.widget.LinearLayout
import app.ui.RuleEditor
import app.util.DesignSettings
import app.util.ViewFactory.createText
import app.util.ViewFactory.dp
import app.rules.FieldInfo
import app.form.FieldSpec
import android.view.inputmethod.EditorInfo
import app.rules.SmartRules
import app.ui3.ThemedViews.createEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import org.json.JSONArray
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import app.calls.ResultListUpdater
import app.odoo.sync.ContactSource
import app.overlay.CaptureRequest
import app.capture.model.ActivityComposer
import app.capture.model.ApiException
import app.capture.model.CapturePlan
import app.capture.model.ErrorFormatter
import app.capture.model.SaveSteps
import app.capture.model.StepStatus
import app.catalog.Catalog
import app.dispatch.AppServices
import app.util.HapticFeedback
import app.feedback.CheckmarkView as CheckView
import app.feedback.SoundFeedback
import app.flow.FlowLayout
import app.util.AppPrefs
import app.results.ResultCard
import app.schema.ChatterMode
import app.media.CaptureSession
import app.util.FieldNames
import app.ui3.AlertBanner
import app.ui3.Tone

// Coroutine bodies for the capture screens: the Odoo and image work runs on the IO dispatcher,
// the results are applied back on the caller's context.

/** Looks up the chat's contacts and hands the result (or an empty list on failure) to [taskHolder]. */
internal suspend fun loadContacts(taskHolder: ResultListUpdater, source: ContactSource, query: String, channelId: String, domain: String) {
    val found = withContext(Dispatchers.IO) { Coroutines.run(source, query, channelId, domain) }
    // A failed lookup is delivered as an empty list; the error itself is not reported.
    taskHolder.invoke(found.getOrDefault(emptyList()))
}

/**
 * Looks up records by name and lets the user pick one of them in a dialog titled with the
 * label of [spec]. Shows a message when Odoo cannot be reached or nothing matches.
 */
internal suspend fun lookupModel(
    target: SettingsGroupPage,
    spec: FieldSpec,
    modelName: String,
    domain: String,
    onPicked: ValueUpdater
) {
    val models = withContext(Dispatchers.IO) { Coroutines.lookup(modelName, domain) }
    when {
        // Null means Odoo could not be reached, which is told apart from an empty result.
        models == null ->
            target
                .host()
                .showMessage("Odoo could not be reached. Try again when you are online.", null)
        models.isEmpty() ->
            target
                .host()
                .showMessage("Nothing in Odoo has that name.", null)
        else ->
            AlertDialog.Builder(target.context())
                .setTitle(spec.label)
                .setItems(models.map { it.third }.toTypedArray()) { _, index ->
                    onPicked.invoke(models[index].third)
                }
                .setNegativeButton("Cancel", null)
                .show()
    }
}

/**
 * Loads the fields of a model and passes them (or an empty list on failure) to [onConsume],
 * unless [target] has been destroyed in the meantime.
 */
suspend fun fetchFields(
    target: FormWidget,
    onConsume: (Any?) -> Unit,
    model: String,
    domain: String,
    spec: JSONArray
) {
    val fields = withContext(Dispatchers.IO) { Coroutines.fields(target, model, domain, spec) }
    // The fields arrive after the IO work, when the screen may already be gone; nothing is
    // delivered then.
    if (!target.destroyed) onConsume(fields.getOrDefault(emptyList()))
}

/**
 * Encodes [snapshot] off the main thread and adds it to [current], but only while [capture]
 * and [current] are still the ones [target] is working on.
 */
suspend fun attachScreenshot(target: CaptureFormPanel, capture: CaptureRequest, current: CaptureSession, name: String, snapshot: Bitmap) {
    val bytes = withContext(Dispatchers.IO) { ScreenshotEncoder.encode(snapshot) }
    // Encoding runs off the main thread, so the capture or session may have been replaced in the
    // meantime; the identity checks drop a screenshot that belongs to an older capture, and a null
    // encoding adds nothing.
    if (bytes != null && target.capture === capture && target.session.current === current) {
        val kept = current.addScreen(name, bytes, current.scrollDirection, capture.timestamp, capture.flagged)
        target.mediaId = kept.item?.id
    }
}

/**
 * Shows the outcome of a save: the queued items, or the confirmation with the result card,
 * follow-up choices, hints and the optional auto-close.
 */
suspend fun saveSteps(
    target: ActivityComposer?,
    context: SubmitState,
    requestQueue: CaptureFormPanel,
    request: CapturePlan,
    session: SaveSteps
) {
    // Follow-up choices are only looked up when the step is done or the save was queued.
    val matches =
        if (target?.result?.status != StepStatus.DONE && context != SubmitState.QUEUED) ChoiceItem.none
        else requestQueue.followUps.queryChoices(request, session, requestQueue.noChoices)
    // Without a chat nothing is shown, although the follow-up choices may already have been
    // queried.
    if (requestQueue.chat == null) return
    if (context == SubmitState.QUEUED) requestQueue.showQueuedItems(request, session, matches) else {
        requestQueue.logEvent(request, session, if (session.allDone()) "saved" else "incomplete")
        val confirmation = LinearLayout(requestQueue.context).apply { orientation = LinearLayout.VERTICAL }
        // A complete save also needs no blocked steps; allDone alone is not enough.
        val complete = session.allDone() && session.blockedSteps.isEmpty()

        val ctx = requestQueue.context
        val type = request.type
        val openInOdoo: (String) -> Unit = { requestQueue.openInOdoo(it) }
        var banner: AlertBanner? = null
        // Generic record types get a note on what could not be stored with the record.
        if (type.id.substringBefore('#').startsWith("g:")) {
            val recordId = session.mainStep()?.recordId
            if (recordId != null) {
                val onlyInOdoo = Catalog.loaded?.fieldsByType?.get(type.id.substringBefore('#')) ?: emptyList()
                // A model lookup that throws is treated the same as having no model.
                val model = runCatching { Catalog.loaded?.model(type.id) }.getOrNull()
                val needsOdoo = onlyInOdoo.isNotEmpty() || model?.chatterMode() == ChatterMode.HEADER_ONLY
                val noDescription = type.noteField == null && model?.options?.hasDescription != true
                if (needsOdoo || noDescription) {
                    // When the catalog lists no Odoo-only fields, the model's detail fields are
                    // named instead.
                    val missing = if (onlyInOdoo.isEmpty()) model?.options?.detailFields ?: emptyList() else onlyInOdoo
                    val sentence = if (missing.isNotEmpty()) {
                        val names = FieldNames.join(missing).replaceFirstChar { it.uppercase() }
                        "Saved with its details and the captured text. $names can only be added in Odoo: open the full form to finish."
                    } else if (noDescription && !needsOdoo) {
                        "Saved. This record type has no description or chatter, so the captured text was not stored. Open the record in Odoo to add more."
                    } else {
                        "Saved. Open More fields in Odoo to add more."
                    }
                    val note = AlertBanner(ctx, Tone.Info, sentence, "More fields in Odoo", { openInOdoo(recordId) })
                    note.applyMargins(ctx, bottom = 8)
                    banner = note
                }
            }
        }

        val card = ResultCard(
            requestQueue.context,
            session,
            { id: String -> requestQueue.openStep(id) },
            { requestQueue.retry(request) },
            { requestQueue.undo() },
            { requestQueue.copySummary() },
            { requestQueue.editAgain(request) },
            { requestQueue.close() }
        )
        if (session.allDone()) {
            val check = CheckView(requestQueue.context, 36)
            val params = LinearLayout.LayoutParams(
                DesignSettings.dp(requestQueue.context, 36),
                DesignSettings.dp(requestQueue.context, 36)
            )
            params.gravity = Gravity.CENTER_HORIZONTAL
            params.topMargin = DesignSettings.dp(requestQueue.context, 4)
            params.bottomMargin = DesignSettings.dp(requestQueue.context, 4)
            confirmation.addView(check, params)
        }
        confirmation.addView(card.root)
        // The banner and the follow-up rows go above the card's footer when it has one.
        if (banner != null) {
            val footer = card.footer
            // The footer index is read again for each insert, so the banner lands directly above
            // the footer, or at the end when there is no footer.
            val index = if (footer != null) card.root.indexOfChild(footer) else -1
            if (index >= 0) card.root.addView(banner, index) else card.root.addView(banner)
        }
        for (item in matches.items) {
            val row = requestQueue.followUps.rowView(item)
            val footer = card.footer
            // Each row is inserted at the footer's current index, which pushes the footer down, so
            // rows keep their order above it: two rows A and B end up as A, B, footer.
            val index = if (footer != null) card.root.indexOfChild(footer) else -1
            if (index >= 0) card.root.addView(row, index) else card.root.addView(row)
        }

        val flow = requestQueue.flow
        val queued = context == SubmitState.QUEUED
        val host = flow.host
        val announce = flow.pendingAnnounce
        // The flag is cleared before the flow card is built, so the hint is announced at most once
        // even when building the card fails.
        flow.pendingAnnounce = false
        runCatching {
            val mainStep = session.mainStep()
            // The next step is offered only after a full success whose main step is DONE; queued
            // saves never get one.
            if (!session.allDone() || mainStep?.result?.status != StepStatus.DONE || queued) return@runCatching
            val chat = flow.chat ?: host.currentChat()
            val next = flow.nextStep(request, session, chat, flow.memory) ?: return@runCatching
            if (AppPrefs.get().prefs.getBoolean("sh_flow", true)) {
                confirmation.addView(flow.buildCard(next, chat), FlowLayout.params(0, 0, 28, flow.sideMargin(), 8))
            }
            if (announce) {
                host.showHint("Saved. Open the next chat and tap Find Records")
                Handler(Looper.getMainLooper()).postDelayed({ flow.promptNext() }, 700L)
            }
        }.onFailure { Log.w("OQCLazy", "afterSave failed: " + it.javaClass.simpleName) }

        if (context == SubmitState.REFUSED && !session.allDone()) {
            val bannerContext = requestQueue.context
            val color = DesignSettings.getThemeColors().warning
            val palette = DesignSettings.palette(bannerContext)
            // The tone comes from matching the theme's warning colour against the palette; the
            // first equal entry wins, accent also maps to Info, and an unmatched colour gives
            // Neutral.
            val tone = when (color) {
                palette.warning -> Tone.Warning
                palette.danger -> Tone.Danger
                palette.success -> Tone.Success
                palette.info -> Tone.Info
                palette.accent -> Tone.Info
                else -> Tone.Neutral
            }
            val warning = AlertBanner(
                bannerContext,
                tone,
                "This could not be sent to the offline queue, so use Try again when Odoo is reachable. " +
                    "Your form was also kept as a draft.",
                null,
                null
            )
            warning.applyMargins(bannerContext, bottom = 8)
            confirmation.addView(warning)
        }
        requestQueue.refreshActions(confirmation, false)
        // A failure to play the sound is ignored; an incomplete save gets a haptic instead.
        if (session.allDone()) runCatching { SoundFeedback.playSuccess(requestQueue.views.root, requestQueue.context) }
        else HapticFeedback.performConfirmHaptic(requestQueue.views.root)
        if (session.unknownSteps().isNotEmpty()) requestQueue.showError(request)
        // Reset runs after the refusal warning has been added to the confirmation.
        if (context == SubmitState.REFUSED) requestQueue.reset()
        if (session.allDone()) requestQueue.scheduleIdleTimeout()
        // Close automatically only after a full success with nothing left to show.
        val autoClose = AppServices.sp.getBoolean("autoClose", true)
        val done = session.allDone()
        // Any banner keeps the window open, even after a complete save.
        val keepOpen = !(complete && banner == null)
        // Example: autoClose on, every step done, none blocked, no banner and every follow-up
        // handled gives a 1000 ms close; any one of these missing gives no auto-close.
        val closeDelay: Long? = if (autoClose && done && !keepOpen && matches.allHandled) 1000L else null
        // A close posted by an earlier save is removed first, so at most one close is pending.
        requestQueue.handler.removeCallbacks(requestQueue.closeRunnable)
        // Left null unless every step is done.
        requestQueue.lastQuery = if (session.allDone()) {
            // The main step is not counted: main plus two other DONE steps and one saved choice
            // gives "(+3 more)".
            val moreSteps = session.steps.count { it.result.status == StepStatus.DONE && it.id != "main" }
            val moreChoices = matches.items.count { it.saved }
            val more = moreSteps + moreChoices
            "✓ ${requestQueue.chatInfo.label} saved in Odoo${if (more > 0) " (+$more more)" else ""}"
        } else null
        if (closeDelay != null) requestQueue.handler.postDelayed(requestQueue.closeRunnable, closeDelay)
    }
}

/**
 * Runs a setup command, hands its result (or an empty list on failure) to [holder] and reports
 * an unsupported module or a logged-out session on [host].
 */
internal suspend fun runSetup(holder: ResultListUpdater, model: String, method: String, payload: String, host: CaptureFormPanel) {
    val outcome = withContext(Dispatchers.IO) { SetupCommands.run(model, method, payload) }
    // The list is dispatched before the error is examined, so holders always get a result; errors
    // other than the two handled below only show up as the empty list.
    holder.invoke(outcome.getOrDefault(emptyList()))
    val error = outcome.exceptionOrNull()
    if (error != null) {
        if (error is ApiException && error.code == "UNSUPPORTED_MODULE") {
            host.showNotice("net", ErrorFormatter.translate(error.message, error.code), DesignSettings.getThemeColors().warning)
        } else if (error is ApiException && error.kind() == "LOGGED_OUT") {
            host.onLoggedOut(error)
        }
    }
}

/**
 * Loads the fields of [modelName] and fills [container] with a search box and the list of
 * fields that can be picked, or with a hint when the fields could not be read.
 */
suspend fun renderFieldList(
    context: Context,
    container: LinearLayout,
    source: ModelFields,
    modelName: String,
    target: RuleEditor
) {
    val loaded = withContext(Dispatchers.IO) { source.fieldsOf(modelName) }
    // The old views stay until the load finishes, then are replaced by either the hint or the
    // list.
    container.removeAllViews()
    val fields = loaded.getOrNull()
    if (fields == null) {
        val message = createText(
            context,
            "Could not read the fields. You can type the field name instead.",
            12f,
            DesignSettings.getThemeColors().secondary
        )
        message.applyMargins(context, 6)
        container.addView(message)
    } else {
        // Only these field types are offered.
        val textFields =
            setOf("char", "text", "html", "selection", "many2one", "many2many", "boolean", "integer", "float", "monetary", "date", "datetime")
        val sorted = fields
            .values
            .filter { it.type in textFields && !it.readonly && it.store && it.name !in SmartRules.RESERVED_FIELDS }
            .sortedBy { it.label }
        val searchText = createEditText(context, "Search ${sorted.size} fields", EditorInfo.TYPE_CLASS_TEXT)
        searchText.applyMargins(context, 6)
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        searchText.addTextChangedListener(FilterTextWatcher(column, sorted, context, target, container))
        container.addView(searchText)
        container.addView(column)
        // The empty query shows the first 25 fields before anything is typed.
        populateResults(column, sorted, context, target, container, "")
    }
}

/** Shows up to 25 of [fields] whose label or name contains [query] as clickable rows in [column]. */
fun populateResults(
    column: LinearLayout,
    fields: List<FieldInfo>,
    context: Context,
    target: RuleEditor,
    container: LinearLayout,
    query: String
) {
    column.removeAllViews()
    val matching = fields.filter {
        // Matching ignores case, and a blank query matches every field.
        query.isBlank() || it.label.contains(query, true) || it.name.contains(query, true)
    }
    // At most 25 rows are shown; a narrower query reaches the rest.
    for (field in matching.take(25)) {
        val row = createText(
            context,
            "${field.label}  (${field.name}, ${field.type})",
            13f,
            DesignSettings.getThemeColors().text
        )
        row.setPadding(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 8))
        row.isClickable = true
        row.setOnClickListener { target.onFieldPicked(field, container) }
        column.addView(row)
    }
}

/**
 * The functions above as one coroutine body for launch, holding their five arguments: [kind]
 * picks the function in the order of this file (0 loadContacts, 1 lookupModel, 2 fetchFields,
 * 3 attachScreenshot, 4 saveSteps, 5 runSetup, any other renderFieldList, whose callers hand over
 * the container, context, editor, model and field source in that order). [completion] is the
 * compiled form's continuation slot; callers pass null.
 */
class OdooTask(
    private val a: Any?,
    private val b: Any?,
    private val c: Any?,
    private val d: Any?,
    private val e: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> loadContacts(a as ResultListUpdater, b as ContactSource, c as String, d as String, e as String)
            1 -> lookupModel(a as SettingsGroupPage, b as FieldSpec, c as String, d as String, e as ValueUpdater)
            2 -> fetchFields(a as FormWidget, b as (Any?) -> Unit, c as String, d as String, e as JSONArray)
            3 -> attachScreenshot(a as CaptureFormPanel, b as CaptureRequest, c as CaptureSession, d as String, e as Bitmap)
            4 -> saveSteps(a as ActivityComposer?, b as SubmitState, c as CaptureFormPanel, d as CapturePlan, e as SaveSteps)
            5 -> runSetup(a as ResultListUpdater, b as String, c as String, d as String, e as CaptureFormPanel)
            else -> renderFieldList(b as Context, a as LinearLayout, e as ModelFields, d as String, c as RuleEditor)
        }
    }
}
