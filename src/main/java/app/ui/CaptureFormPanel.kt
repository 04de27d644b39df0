package app.ui

import app.assist.state.CaptureLog
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import app.capture.model.CaptureMode2
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import app.address.Extraction
import app.calls.initialValues
import app.calls.pendingDraft
import app.dispatch.CaptureLink
import app.util.AiSettings
import app.address.LeadExtractor
import app.capture.model.CapturePlan
import app.capture.model.Mode
import app.capture.model.ModelInfo
import app.capture.model.OdooClient
import app.capture.model.OdooErrors
import app.capture.model.OdooModels
import app.capture.model.SaveHelper
import app.capture.model.SessionManager
import app.companies.CompanyPicker
import app.odoo.sync.CtxRecord
import app.match.MatchEngine
import app.overlay.CaptureRequest
import app.util.CanonicalFormatter
import app.util.DesignSettings
import app.util.FormValues
import com.synoria.capture.assist.CaptureRoute
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.OdooLoginActivity
import app.records.RecordStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import outbox.ErrorClassifier
import outbox.ErrorKind
import outbox.AppContainer
import outbox.ItemStatus
import outbox.OutboxJobScheduler
import outbox.DraftData
import outbox.DraftStore
import outbox.BgCleanup
import outbox.LambdaDispatcher
import android.content.ClipData
import android.content.ClipboardManager
import app.capture.model.SaveSteps
import app.media.CaptureSession
import org.json.JSONArray
import outbox.HistoryEntry
import outbox.HistoryStore

/**
 * The capture form over other apps: a window of the [OverlayService] that shows the app's pages
 * (a back stack, as the app's own screen host does) and opens each capture in the draft form.
 * Back on the first page closes it.
 */
class CaptureFormPanel(val service: OverlayService) : Navigator {
    private val themed: ContextThemeWrapper = DesignSettings.wrapWithTheme(service)
    val themedContext: ContextThemeWrapper get() = themed

    /** The themed context ([themedContext]), as the match panel is built with it. */
    val theme: ContextThemeWrapper get() = themed
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** The main thread's handler, for the panel's posted and delayed work. */
    @JvmField val handler = Handler(Looper.getMainLooper())
    val screenStack = ArrayList<Page>()
    var finished = false

    /** The window's content; null until the first page opens and after the panel closes. */
    var root: FrameLayout? = null

    /** The window's view while the panel is open, and its layout parameters (drags move its y). */
    val overlayView: View? get() = root
    var layoutParams: WindowManager.LayoutParams? = null

    /** True while the panel's window is shown. */
    val visible: Boolean get() = root?.visibility == View.VISIBLE

    /** The window: the quick-capture sheet ([Views.sheet]), whose layout carries Back and the idle timer. */
    private fun window(): FrameLayout {
        root?.let { return it }
        val frame = views.sheet.sheet
        // Focusable, so the form's fields take the keyboard; the app below stays covered.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        }
        service.windowManager.addView(frame, params)
        layoutParams = params
        root = frame
        finished = false
        return frame
    }

    /** Shows the page on top in the sheet's body, under the captured text. */
    private fun renderTop() {
        window()
        val page = screenStack.last()
        val body = views.sheet.contextSection
        body.removeAllViews()
        body.addView(page.build(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        page.onShow()
    }

    /** The capture the form was opened with; null for a blank form. Its shot shows in the sheet ([Views.showShot]); a new one drops the values an Edit again opened with ([initialValues]). */
    var capture: CaptureRequest? = null
        set(value) {
            field = value
            initialValues = emptyMap()
            views.showShot(value?.bitmap)
        }

    private var recordStore: RecordStore? = null

    /** The company the form saves into, for the current client (a new login gets a new store). */
    fun getRecordStore(): RecordStore {
        val client = SessionManager.client()
        return recordStore?.takeIf { it.client === client } ?: RecordStore(client, 0).also { recordStore = it }
    }

    /**
     * The connection's listener (BackgroundSyncCoroutine kind 0 adds it): a new or changed session
     * reads the company info again (kind 1), off the main thread.
     */
    @JvmField
    val listener: (Mode) -> Unit = { mode ->
        if (mode == Mode.CONNECTED || mode == Mode.SESSION_CHANGED) {
            @Suppress("UNCHECKED_CAST")
            scope.launch(Dispatchers.IO, block = BackgroundSyncCoroutine(this, null, 1) as suspend CoroutineScope.() -> Unit)
        }
    }

    /** The on-device read of the shot and the AI read of the capture, while they run (ActionRunnable2 18). */
    var screenshotJob: kotlinx.coroutines.Job? = null
    var aiJob: kotlinx.coroutines.Job? = null

    /** What reads a capture with the AI. */
    val reader: app.util.AiRecordExtractor get() = app.util.AiRecordExtractor

    /** The record type the form shows. */
    var chatInfo: ModelInfo = OdooModels.findModel("lead")

    /** True once the user picked the record type, so a suggestion no longer replaces it. */
    var busy2 = false

    /** The message toasted when the panel closes by itself after a save ([closeRunnable]). */
    var lastQuery: String? = null
    val closeRunnable: Runnable = ScheduledTask(this, 4)

    /** The pending close ([closeRunnable]) under the name EditorActionDispatcher's form reset removes. */
    val cacheSlot: Runnable get() = closeRunnable

    /** Toasts and announces short messages over the panel. */
    internal val buildHost = ToastNotifier(this)

    /** Opens [capture] in the draft form, with the first model its text suggests. */
    fun loadCapture(capture: CaptureRequest?, route: CaptureRoute?) {
        appState.startCapture()
        this.capture = capture
        // No capture: a blank form of the shown type, as after the session is cleared.
        if (capture == null) return showItem(chatInfo)
        CaptureLog.record(capture.assistResult)
        val text = capture.screenText.ifBlank { capture.label.orEmpty() }
        input.setText(text)
        val source = capture.source.ifBlank { "Screen capture" }
        // The AI read of the shot (BackgroundJob 21; it runs after this returns, on the extraction
        // made here) only with AI on and a key saved.
        if (capture.bitmap != null && AiSettings.isAiEnabled && AiSettings.apiKey.isNotBlank()) scope.launch(block = jobs.BackgroundJob(this, capture, null, 21))
        // The shot joins the capture's session as its first screen (OdooTask 3), shown on the attachments card.
        capture.bitmap?.let { scope.launch(block = OdooTask(this, capture, session.current, capture.screenText, it, null, 3)) }
        contact = LeadExtractor.extract(text, appLabel = source)
        // The company and the starting record type (ActionTask2 5).
        ActionTask2(this, 5, null)()
    }

    /** Shows the form for [model] in place of the open one, with the capture's text. */
    fun showItem(model: ModelInfo) {
        chatInfo = model
        if (screenStack.lastOrNull() is DraftsPage) screenStack.removeAt(screenStack.lastIndex).onHide()
        val c = capture
        navigateTo(DraftsPage(model.id, c?.screenText?.ifBlank { c.label.orEmpty() }.orEmpty(), c?.source?.ifBlank { "Screen capture" }.orEmpty()))
        taskSection.bindTask(model, c?.bitmap != null)
        // The type list: the allowed types (also when ActionTask2 5 took a capture's own type before TypeOptions), the shown one selected.
        optionsById = TypeOptions.build(OdooModels.allModels(), typeFilter, ::isAllowed, null, null, profile.serverUrl.isNotBlank()).associateBy { it.id }
        views.sheet.recordTypeSelector.run { items = optionsById.values.toList(); selectedKey = model.id; refresh() }
        // A new form: the last save's Undo notice goes.
        showNotice("save", null)
    }

    /** Forgets the capture and a pending close, so the next form starts over. */
    fun clearSession() {
        capture = null
        busy2 = false
        lastQuery = null
        contact = Extraction()
        input.setText("")
        chatName = null
        reopenedDraftId = null
        handler.removeCallbacks(closeRunnable)
    }

    /** True while an open form holds values the user entered. */
    fun hasUnsavedChanges() = screenStack.any { (it as? DraftsPage)?.currentForm?.hasUserValues() == true }

    /** After the draft was kept: the capture is forgotten, so the next form starts over. */
    fun clearDraft() = clearSession()

    /** Drops the capture and closes the panel, as Discard and the last Back do. */
    fun discardAndClose() {
        clearSession()
        close()
    }

    /** Hides the keyboard the form's fields opened. */
    fun hideKeyboard() {
        val imm = service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        root?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /** Hides the page on top; the first page stays. */
    fun hideTop() {
        if (screenStack.size > 1) back()
    }

    /** Opens the app's own screens over the app below. */
    fun openApp() {
        service.packageManager.getLaunchIntentForPackage(service.packageName)?.let {
            service.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** openApp with [configure] applied to the launch intent first (OpenAppAction: MappingFunction 14 asks for calendar access). */
    fun openApp(configure: (Intent) -> Any?) {
        service.packageManager.getLaunchIntentForPackage(service.packageName)?.let {
            configure(it)
            service.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Reopens a saved draft, with its screenshot; its values and captured fields fill the form once it has loaded (DispatchRunnable 17). */
    fun restoreDraft(draft: DraftData, shot: ByteArray?) {
        reopenedDraftId = draft.id
        // Save as draft updates this draft (planState's id) instead of adding a second one.
        chatName = draft.id
        capture = null
        pendingDraft = lazyOf(draft)
        input.setText(draft.captureText)
        // The draft's company and record type (ActionTask2 5).
        ActionTask2(this, 5, drafts.DraftResult(captures.CaptureDraft(draft.typeId, draft.values)))()
    }

    /** Shows the panel again after it was hidden for another screen. */
    fun bringBack() {
        root?.visibility = View.VISIBLE
    }

    /** Hides the panel (the window stays) until [bringBack], e.g. while the user scrolls the chat below. */
    fun collapse() {
        root?.visibility = View.GONE
    }

    /** Closes the panel: every page is hidden and the window removed. */
    fun close() {
        if (finished) return
        finished = true
        screenStack.asReversed().forEach { it.onHide() }
        screenStack.clear()
        notices.values.forEach { noticeStrip.removeView(it) }
        notices.clear()
        root?.let { runCatching { service.windowManager.removeView(it) } }
        root = null
        layoutParams = null
        handler.removeCallbacks(idleTimeout)
        scope.cancel()
        if (service.panel === this) service.panel = null
    }

    /** The panel's notices by tag, shown in the sheet's bar over its buttons. */
    private val notices = LinkedHashMap<String, TextView>()
    private val noticeStrip: LinearLayout get() = views.sheet.topBar

    /**
     * Shows [text] as the panel's notice for [tag] on a [color] background, replacing that tag's
     * earlier notice; a null text removes it. With an [action], tapping the notice runs it.
     */
    fun showNotice(tag: String, text: String?, color: Int = 0, action: Pair<String, () -> Any?>? = null) {
        notices.remove(tag)?.let { noticeStrip.removeView(it) }
        if (text == null) return
        val pad = DesignSettings.dpToPixels(themed, 12)
        val row = TextView(themed).apply {
            this.text = if (action != null) "$text  ${action.first}" else text
            setBackgroundColor(color)
            setPadding(pad, pad / 2, pad, pad / 2)
            if (action != null) setOnClickListener { action.second() }
        }
        notices[tag] = row
        noticeStrip.addView(row)
        announce(text)
    }

    /** Reads [text] out to accessibility services. */
    fun announce(text: String) {
        root?.announceForAccessibility(text)
    }

    override fun back() {
        if (screenStack.size <= 1) {
            close()
        } else {
            screenStack.removeAt(screenStack.lastIndex).onHide()
            renderTop()
        }
    }

    override fun getContext(): Context = themed

    override fun getClient(): OdooClient = SessionManager.client()

    override fun getScope(): CoroutineScope = scope

    override fun navigateTo(p0: Page) {
        screenStack.lastOrNull()?.onHide()
        screenStack.add(p0)
        renderTop()
    }

    override fun setTitle(p0: String) {
        Toast.makeText(themed, p0, Toast.LENGTH_SHORT).show()
    }

    /** Text handed to the capture opens as a new capture in this panel. */
    override fun showMessage(p0: String, p1: String?) {
        loadCapture(CaptureRequest(p0, null, p1, System.currentTimeMillis(), p1 ?: "Shared", false), null)
    }

    override fun openUrl(p0: String) {
        runCatching { service.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(p0)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    // ---- Members the capture form's callers use ----

    /** The capture's text, editable (the sheet's captured text): [loadCapture] fills it; the editor actions read and extend it. */
    private val input: EditText get() = views.sheet.capturedTextInput
    fun getInputField(): EditText = input

    /** What the capture's text says about its contact (name, company, phones, emails, suggested types). */
    var contact: Extraction = Extraction()

    /** The record the capture is linked to (the context toolbar's record); its model is the type to offer. */
    var linkedRecord: CtxRecord? = null

    /** The capture waiting for this form, with the type it asks for. */
    val pendingCapture: PendingCapture? get() = capture?.let { PendingCapture(it.extra) }

    /** The record type ids the type choice offers; null offers them all. */
    var typeFilter: Collection<String>? = null

    /** The Odoo profile the form saves to: its server and the record types the capture's text suggests. */
    val profile: CaptureProfile get() = CaptureProfile(SessionManager.fallbackInstance.getSettings().baseUrl, contact.suggested)

    /** The type options last offered, by id. */
    var optionsById: Map<String, app.ui3.OptionItem> = emptyMap()

    /** The context toolbar hands over the record it shows ([state] is the overlay's). */
    fun setRecording(record: CtxRecord, state: Any?) {
        linkedRecord = record
    }

    /**
     * Saves [plan] to Odoo. With Settings → Saving "Close at once, send in the background" (ServiceFactory 24, the default)
     * the outbox takes it and the sheet closes (ActionCoroutine.runSave); else it is saved off the main thread and its outcome
     * shows as the result card (OdooTask 4, saveSteps). A save Odoo could not take now is offered to the outbox (SyncQueuer):
     * queued, or refused.
     */
    fun executePlan(plan: CapturePlan) {
        // A new save: the last save's Undo notice goes (also on Try again, which opens no new form through showItem).
        showNotice("save", null)
        // The Calendar type is not Odoo's, in either Saving mode: its own save (CaptureActions.saveToGoogle: the phone's calendar,
        // the Google task) shows its rows as a save's result (over the form); a failed row keeps the sheet open, a full success closes it.
        if (plan.type.kind == app.capture.model.ActionType.CALENDAR) {
            scope.launch {
                val google = googleSteps.saveToGoogle(plan.planId, plan.values)
                refreshActions(LinearLayout(themed).apply { orientation = LinearLayout.VERTICAL; google.rows.forEach { addView(googleSteps.createRowView(it)) } }, true)
                handler.removeCallbacks(closeRunnable)
                if (google.ok && app.dispatch.AppServices.sp.getBoolean("autoClose", true)) handler.postDelayed(closeRunnable, 1000L)
            }
            return
        }
        // In the background: the form's Odoo values go as their JSON text (FormValues.withJsonPayload), the next-chat hint as
        // OdooTask's (once), and the outbox runs the cleanup (the session's files, a resumed draft) once it is sent. Once the
        // outbox took it (the sheet closed, its scope cancelled) the task section's Google steps run, without the Odoo steps.
        if (ServiceFactory(24)() == true) {
            val hint = flow.pendingAnnounce && (flow.chat ?: currentChat()) != null
            flow.pendingAnnounce = false
            val copy = CapturePlan(plan.planId, plan.type, FormValues.withJsonPayload(plan.values as Map<String, Any>), plan.source, plan.data,
                plan.followUp, plan.mode, plan.target, plan.updateKeys, plan.files, plan.note, plan.options, plan.extra)
            val cleanup = BgCleanup(sessionKey, reopenedDraftId.orEmpty(), null)
            scope.launch {
                ActionCoroutine(this@CaptureFormPanel, copy, AppContainer.resultHandlerLazy.value as app.tasks.ResultHandler, cleanup, hint).runSave(this)
                if (finished) withContext(kotlinx.coroutines.NonCancellable) { googleSteps.attachFiles(plan, null, emptyList<Any>()) }
            }
            return
        }
        // The capture's session is closed while its save runs (CaptureSession.saving), then opens again; what a complete save
        // sent the next capture leaves behind (AttachController.markSent, startCapture).
        appState.session.let { synchronized(it.lock) { it.saving = true; it.notifyListeners() } }
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val store = AppContainer.outboxQueue.plans(plan.planId)
                    val steps = SaveHelper.save(SessionManager.client(), plan, store) { }
                    steps to if (ErrorClassifier.classifyBatch(steps) != ErrorKind.RETRY_LATER) SubmitState.NONE
                        else SyncQueuer(app.odoo.sync2.OdooAdapter(store)).tryEnqueue(steps.saveSummary(), plan)
                }
            }
            // A complete save of a reopened draft also drops the draft (the outbox's cleanup, LambdaDispatcher 3); a failed or queued one keeps it.
            if (result.getOrNull()?.first?.allDone() == true) {
                appState.markSent()
                reopenedDraftId?.let { LambdaDispatcher(3)(BgCleanup(sessionKey, it, null)) }
            }
            appState.resetSession()
            val (steps, state) = result.getOrElse { return@launch showError(it) }
            // The outbox refused it: the form is kept as a draft, as the card says.
            if (state == SubmitState.REFUSED) submitDraft(false) { it }
            // The task section's Google steps of a saved record; their rows go on the result card, a failed one keeps it open.
            val google = if (steps.isSaved()) googleSteps.attachFiles(plan, steps, emptyList<Any>()) else null
            OdooTask(steps.mainStep(), state, this@CaptureFormPanel, plan, steps, null, 4).invoke(this)
            google?.rows?.forEach { (views.sheet.contextSection.getChildAt(0) as? LinearLayout)?.addView(googleSteps.createRowView(it)) }
            if (google?.ok == false) handler.removeCallbacks(closeRunnable)
        }
    }

    /** Opens the Odoo login for the saved server, or the app's own screens when none is set; [plan] (the save that needed it) is not kept: it is saved again from the form once connected. */
    fun connectOdoo(plan: CapturePlan?) {
        val settings = SessionManager.fallbackInstance.getSettings()
        if (settings.baseUrl.isEmpty()) openApp() else OdooLoginActivity.launchLogin(service, settings.baseUrl, settings.sessionLost)
    }

    /** Sends the queued saves again: the outbox job runs them once a network is there. */
    fun retryQueue() {
        OutboxJobScheduler.scheduleJob(service)
    }

    /** Drops the queued saves that need attention from the outbox. */
    fun removeQueueEntry() {
        val queue = AppContainer.outboxQueue
        queue.all().filter { it.status == ItemStatus.ATTENTION }.forEach { queue.remove(it.id) }
    }

    /** The matches learned while this panel is open, and the engine that reports them. */
    val tracker = ArrayList<String>()
    val matchEngine = MatchEngine()

    /** The capture on the panel, as a state read by the editor. */
    val captureState: StateFlow<CaptureRequest?> get() = MutableStateFlow(capture)

    /** The editor's search query, while a search is open. */
    var searchQuery: SearchQuery? = null

    /** The utilities section's container: the extras row. */
    fun utils(): LinearLayout = views.extrasRow

    /** A record type's chip on the form: [enabled] false with [label] saying why; [closed] once dismissed. */
    class Chip(var enabled: Boolean = true, var label: String? = null, var closed: Boolean = false)

    /** The record type chips by model id; an id without a chip counts as enabled and not shown. */
    val chipMap = HashMap<String, Chip>()

    /** The id of the draft this form was last kept as (Save as draft). */
    var chatName: String? = null

    /** True when the form may open type [typeId] (the start pick, ActionTask2 5): its chip is on ([refreshModels]); a type without a chip may. */
    fun isAllowed(typeId: String) = chipMap[typeId]?.enabled != false

    /** Shows a failure as the panel's "error" notice, in the user's words. */
    fun showError(error: Throwable) {
        showNotice("error", OdooErrors.describeText(error), DesignSettings.themeColors.errorColor)
    }

    /** True while a save is being prepared (the review is built); cleared when it ends. */
    var saving = false

    /** A save handed to the outbox from this panel; [counted] once the outbox count includes it. */
    class PendingPlan(val counted: Boolean)

    /** The saves this panel handed to the outbox, by plan id; [changed] asks for the outbox count to be read again. */
    class Outbox(val pendingPlans: HashMap<String, PendingPlan> = HashMap(), var changed: Boolean = false)
    val outbox = Outbox()

    /** The user's work on the form: [reset] ends a running save flow ([flowBusy]). */
    inner class Interaction { fun reset() { flowBusy = false } }
    val interaction = Interaction()

    /** Shows the form of [plan]'s record type again, after its save failed. */
    fun rebuildPanel(plan: CapturePlan) = showItem(plan.type)

    /** The activity follow-up of the form's saves (ActionDispatcher2 kind 1 hands it a finished background save). */
    val activityPanel: app.action.ActivityPanel by lazy { app.action.ActivityPanel(ContactDataBuilder(this)) }

    // ---- A finished save (OdooTask's saveSteps) ----

    /** The follow-ups of a save, and none offered. */
    val followUps = FollowUpChoices(this)
    val noChoices: ChoiceItem = ChoiceItem.none

    /** The panel's window while it is open: a save that ends after the panel closed shows nothing. */
    val chat: FrameLayout? get() = root
    fun currentChat(): CaptureRequest? = capture

    /** What comes after a save: the next chat. */
    val flow = SaveFlow(this)

    /** The steps of the last save shown; the result card's actions act on them. */
    private var lastSteps: SaveSteps? = null

    /** The last save shown; the attachments card's Try again saves it again ([retryLast]). */
    private var lastPlan: CapturePlan? = null

    /** Keeps [plan]'s save in the history as [outcome] ("saved" or "incomplete"); the attachments card shows each item's step. */
    fun logEvent(plan: CapturePlan, steps: SaveSteps, outcome: String) {
        lastSteps = steps
        lastPlan = plan
        scope.launch { appState.applyStatus(appState.loadState(true).merged, steps) }
        runCatching {
            HistoryStore.shared.add(HistoryEntry(0, System.currentTimeMillis(), plan.type.label, plan.source.appLabel, outcome, null, steps.saveSummary()))
        }
    }

    /** Tells that [plan] waits in the outbox: the "Saved offline" panel with Close, Pending saves and Add another (ScreenAction 22, 20, 21). */
    fun showQueuedItems(plan: CapturePlan, steps: SaveSteps, choices: ChoiceItem) {
        lastSteps = steps
        refreshActions(SavedOfflinePanel(themed, ScreenAction(this, 20), ScreenAction(this, 21), ScreenAction(this, 22)), false)
    }

    /** Shows [content] (a save's confirmation) as the panel's page; with [stack] false in place of the top page. */
    fun refreshActions(content: View, stack: Boolean) {
        if (!stack && screenStack.isNotEmpty()) screenStack.removeAt(screenStack.lastIndex).onHide()
        navigateTo(ContentPage(content))
    }

    private class ContentPage(private val content: View) : Page() {
        override fun build(p0: Navigator): View = content.also { (it.parent as? ViewGroup)?.removeView(it) }
        override fun getTitle(): String = "Saved"
    }

    /** Opens record [recordId] of the form's type in Odoo. */
    fun openInOdoo(recordId: String) {
        openInOdoo(chatInfo.model ?: return, recordId.toInt())
    }

    /** Opens in Odoo the record that the last save's step [stepId] saved. */
    fun openStep(stepId: String) {
        val step = lastSteps?.steps?.firstOrNull { it.id == stepId }?.value ?: return
        openInOdoo(step.recordModel, step.recordId)
    }

    /** Saves [plan] again. */
    fun retry(plan: CapturePlan) = executePlan(plan)
    fun retryLast() { lastPlan?.let(::retry) }

    /** Removes the record the last save created from Odoo. */
    fun undo() {
        val main = lastSteps?.mainStep()?.value ?: return
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { SessionManager.client().executeKw(main.recordModel, "unlink", JSONArray().put(JSONArray().put(main.recordId))) }
            }
            showNotice("save", result.exceptionOrNull()?.let { OdooErrors.describeText(it) } ?: "Undone: removed from Odoo.")
        }
    }

    /** Copies the last save's summary to the clipboard. */
    fun copySummary() {
        val summary = lastSteps?.saveSummary() ?: return
        val clipboard = service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Save", summary))
    }

    /** Opens [plan]'s form again to change it, with its values (DispatchRunnable 17 binds them once the form has loaded). */
    fun editAgain(plan: CapturePlan) {
        initialValues = plan.values
        showItem(plan.type)
    }

    /** Tells that Odoo may have saved part of [plan], with Retry (which checks first). */
    fun showError(plan: CapturePlan) {
        showNotice("error", "The connection dropped: Odoo may have saved part of it. Retry checks first.", DesignSettings.themeColors.errorColor, "Retry" to { retry(plan) })
    }

    /** Starts the form over after a refused save. */
    fun reset() = clearSession()

    /** Shows [text] as the panel's hint. */
    fun showHint(text: String) = showNotice("hint", text)

    /** The capture session the screenshots go to ([current]). */
    inner class Sessions { val current: CaptureSession get() = appState.session }
    val session = Sessions()

    /** The id of the last screenshot the session kept. */
    var mediaId: String? = null

    /** Tells that the Odoo session ended, with Sign in. */
    fun onLoggedOut(error: Throwable) {
        showNotice("net", OdooErrors.describeText(error), DesignSettings.getThemeColors().warning, "Sign in" to { connectOdoo(null) })
    }

    /** True while a save started from the form's flow runs (Save pressed). */
    var flowBusy = false

    /** The views the panel's callers reach: the quick-capture sheet's (the window's frame, where sheets open; its card, its bar, its extras row and screenshot switch), the editor the save review empties and the review. */
    inner class Views {
        /** The quick-capture sheet, the panel's window; its caption follows the screenshot switch. */
        val sheet: QuickCaptureSheet by lazy { QuickCaptureSheet(themed, CaptureCallback(this@CaptureFormPanel)).also(::addSections) }
        val root: FrameLayout get() = window()
        val sheetHost: FrameLayout get() = window()
        /** The frame the company card's work is posted on. */
        val cardFrame: FrameLayout get() = sheet.cardFrame
        val bottomBar: LinearLayout get() = sheet.bottomBar
        val formContainer: LinearLayout by lazy { LinearLayout(themed).apply { orientation = LinearLayout.VERTICAL } }
        val extrasRow: LinearLayout get() = sheet.extrasRow
        val imageToggle: Switch get() = sheet.screenshotToggle.switch
        val review: LinearLayout by lazy { LinearLayout(themed).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE } }
        fun updateCaptureLabel() = sheet.updateCaptureLabel()
        /** Shows the entry's mode again (the sheet's caption). */
        fun refresh() = updateCaptureLabel()

        /** The capture's [shot] in the sheet's thumbnail, attached (its switch on); without one, neither shows. */
        fun showShot(shot: android.graphics.Bitmap?) {
            sheet.thumbnailView.setImageBitmap(shot)
            sheet.thumbnailView.visibility = if (shot != null) View.VISIBLE else View.GONE
            imageToggle.isChecked = shot != null
            sheet.setScreenshotAttached(shot != null)
        }
    }
    val views = Views()

    /** Fills the sheet's sections when it is built: the attachments card, "Existing in Odoo" (setting popupStrip) at its top, fed by the lookup state (its Open opens the record, ActivityDraft 9), and the task section. */
    private fun addSections(sheet: QuickCaptureSheet) {
        appState.showStatus(sheet.attachmentsSection)
        if (app.odoo.sync.ContextManager.settings.loadContextSettings().popupStrip)
            sheet.topSection.addView(overlay.ExistingRecordsView(themed, ScreenActions(this, 0), 0L, app.companies.ActivityDraft(9)))
        sheet.extraSection.addView(taskSection.container)
    }

    // ---- The form poll (TaggedRunnable 11): every 700 ms while the panel shows, the open form's
    // values are read; a new touch, the duplicate and update lookups, the task-project notice and
    // the unsaved-changes baseline follow them.
    /** The form's touch count when last read; a higher count is a new touch. */
    var blockCount = 0

    /** The entry's mode ([state]), whether the form was touched, whether a note stays one when touched ([keepNote]) and the mode's [counter]. */
    class EntryBus(var state: CaptureMode2 = CaptureMode2.AUTO, var touched: Boolean = false, var keepNote: Boolean = false, var counter: Int = 0)
    val actionBus = EntryBus()

    /** The view that shows the entry's mode. */
    val stateView: Views get() = views

    /** Brings the panel in line with the entry's mode (the input's hint). */
    fun applyState() = updateHint()

    /** The last signature it was given: updateSignature(s) is true when [s] differs from it. */
    class SignatureTracker(private var last: String? = null) {
        fun updateSignature(signature: String): Boolean = (signature != last).also { last = signature }
    }
    /** The signatures of the duplicate fields ([config]), the form's settings ([contentLayout]) and its values in update mode ([reserveType]). */
    val config = SignatureTracker()
    val contentLayout = SignatureTracker()
    val reserveType = SignatureTracker()

    /** A task run on [handler]; reposting it after removing it debounces it. */
    class DebouncedTask(val handler: Handler, val task: Runnable)
    private val formChangeTask = Runnable { accountRef?.headers?.let { onFormChanged?.onChanged(it) } }
    /** Tells [onFormChanged] the form's values after its settings changed; null with no listener. */
    val fieldMapper2: DebouncedTask? get() = onFormChanged?.let { DebouncedTask(handler, formChangeTask) }

    /** Looks up the record an update goes to, by the form's values (the duplicate lookup). */
    fun startLookup() {
        accountRef?.headers?.let { autoSaver?.search(it) }
    }

    /** The notices shown, by tag. */
    val cache: Map<String, TextView> get() = notices

    /** The form as a draft, the input of the unsaved-changes signature ([values] are the form's, which the draft reads). */
    fun buildPayload(values: Map<String, Any?>): DraftData = planState

    /** The sheet's caption follows the form; [busy] is true while a save runs. */
    fun updateSaveLabel(busy: Boolean) {
        if (!busy) views.updateCaptureLabel()
    }

    /** The form section being edited; defaults that arrive for another section are dropped. */
    var activeSection: FormSection? = null
    /** The diff of a change about to be written, while shown. */
    var diffPanel: app.views.ResultPanel? = null
    /** The id of the assistant message being streamed, if one is. */
    var streamingId: String? = null
    val assistant = app.assistant.AssistantView()

    /** The save review over the form (SaveReviewCoroutine fills and shows it); added to the window when not on it. */
    fun reviewView(): LinearLayout = views.review.also {
        if (it.parent == null) window().addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /** Canonical forms of the form (CanonicalFormatter) kept as baselines: [key] when kept as a draft, [name] and [signature] when nothing is left to confirm. */
    class Baselines(var key: String? = null, var name: String? = null, var signature: String? = null)
    val currentType = Baselines()

    /** The open form as a draft: its type, its values (the form's raw record as its JSON text, FormValues.withJsonPayload, so each read signs the same) and the capture's text. */
    val planState: DraftData
        get() {
            val c = capture
            val now = System.currentTimeMillis()
            val form = (screenStack.lastOrNull() as? DraftsPage)?.currentForm
            return DraftData(chatName.orEmpty(), chatInfo.id, FormValues.withJsonPayload((form?.getValues() ?: emptyMap()) as Map<String, Any>), emptyMap(), input.text.toString(), c?.source, c?.timestamp ?: now, null, false, now, now, false, false)
        }

    /** The open form's entries: [headers] its values by field name, [count] how many are filled, [getRepository] its record type. */
    inner class FormEntries(private val form: FormWidget) {
        val headers: Map<String, Any?> get() = form.getValues()
        val count: Int get() = headers.count { (_, v) -> v != null && v != false && v != "" }
        fun count() = count
        fun toMap() = headers
        fun getRepository(): String = chatInfo.id
        /** The filled fields' names (those [count] counts). */
        val keys: Set<String> get() = headers.filterValues { v -> v != null && v != false && v != "" }.keys
        /** The form's saved settings (its preferences). */
        val settings: FormSettings get() = FormSettings(form)
    }
    class FormSettings(private val form: FormWidget) { fun values(): Map<String, *> = form.preferences.all }
    val accountRef: FormEntries? get() = (screenStack.lastOrNull() as? DraftsPage)?.currentForm?.let { FormEntries(it) }

    /** The follow-up activity section of the form: open ([expanded]) and its editor. */
    class ActivitySection(var expanded: Boolean = false, var editor: ActivityEditor? = null)
    /** How the capture is filled: [manualEntry] once the user typed it in; [activity] the follow-up section while shown. */
    inner class Options(var manualEntry: Boolean = false, var activity: ActivitySection? = null) {
        /** The follow-up's phone-calendar row while the task section shows one (TaskReminderSection.calendarRow). */
        val calendarRow: OptionsBlock? get() = taskSection.calendarRow
    }
    val options = Options()
    internal val taskSection = TaskReminderSection(this)

    /** The task section's Google Calendar and Google Tasks steps, run after a save (attachFiles): the section, the event's inputs, the record's title and the capture's source. */
    internal val googleSteps = app.rules.CaptureActions(themed, scope, ScreenProvider(this) { it.taskSection }, ScreenProvider(this) { it.recordSource },
        ScreenProvider(this) { it.recordType }, ScreenProvider(this) { it.resolveTitle() }, ScreenProvider(this) { it.classifySource() }, ::showResult,
        app.calls.DispatchReference(0, taskSection, TaskReminderSection::class.java, "requestCalendar", "requestCalendar()V", 0, 3))

    /** When the user last touched the panel; the idle close counts from it. */
    var lastActivityTime = 0L
    private val idleTimeout: Runnable = ScheduledTask(this, 2)

    /** (Re)arms the idle close: 60 s untouched, the form is kept as a draft (or dropped when empty) and the panel closes (ScheduledTask 2). */
    fun scheduleIdleTimeout() {
        lastActivityTime = System.currentTimeMillis()
        handler.removeCallbacks(idleTimeout)
        handler.postDelayed(idleTimeout, 60_000L)
    }

    /** Stops an animation of the window still running and closes the "More" sheet, before the panel closes, saves or opens a sheet. */
    fun cancelPendingAnimation() {
        root?.animate()?.cancel()
        dismissMoreSheet()
    }

    /** Keeps the open form as a draft ([auto]: the idle save); [onDone] gets the stored draft, or null when the form holds nothing yet. */
    fun submitDraft(auto: Boolean, onDone: (Any?) -> Any?) {
        onDone((AppContainer.repositoryLazy.value as DraftStore).saveDraft(planState.copy(auto = auto), null))
    }

    /** The idle save of unsaved edits. */
    fun autoSave() = submitDraft(true) { it }

    /** True when leaving would lose edits: the form holds user values that match none of the kept baselines ([currentType]). */
    fun shouldConfirmExit(): Boolean {
        if (!hasUnsavedChanges()) return false
        val now = CanonicalFormatter.canonicalize(planState)
        return now != currentType.key && now != currentType.name && now != currentType.signature
    }

    /** Reads the capture's text again for its contact (name, company, phones, emails), after the text changed. */
    fun updateContactState() {
        contact = LeadExtractor.extract(input.text.toString(), appLabel = capture?.let { it.source.ifBlank { "Screen capture" } }.orEmpty())
    }

    /** Clear: the capture is dropped and a blank form opens (as the editor's clear actions do). */
    fun onClearClicked() {
        clearSession()
        loadCapture(null, null)
    }

    /** The company question of the form, on the panel's notifier. */
    val companyPicker by lazy { CompanyPicker(buildHost) }

    /** The company question, as the duplicate check advises through it. */
    val companyAdvisor: CompanyPicker get() = companyPicker

    /** The duplicate matches of the capture and the save choice made against them. */
    val dupeState = DupeState()

    /** Shows the top duplicate match as the form's "dupes" notice; none when there is no match. */
    fun refreshDupeUi() = showNotice("dupes", dupeState.matches.firstOrNull()?.let { "Already in Odoo: ${it.name}" })

    /** [hasUnsavedChanges] under the name the company advice reads. */
    fun hasPendingEdits() = hasUnsavedChanges()

    // ---- Members the quick-capture sheet (CaptureCallback) uses ----

    /** The panel's scroll capture: screens taken and whether it runs; the sheet's text watcher asks for a scroll through [scrollRequested]. */
    @JvmField val scrollState = ScrollState(this)
    @JvmField var scrollRequested = false

    /** Opens the record search over the form with [query]; without one (the sheet's Re-read), reads the capture's text again. */
    fun performSearch(query: String?) = if (query == null) updateContactState() else navigateTo(SearchPage(query))

    /** The "More" sheet while it is open. */
    var moreSheet: app.ui3.PanelDismisser? = null

    fun dismissMoreSheet() {
        moreSheet?.dismiss()
        moreSheet = null
    }

    /**
     * Fills the "More" sheet: without [drafts], the panel's other actions (its drafts page, the
     * app's own screens, a fresh form); with them (SuspendViewTask's read), a row per kept draft
     * that reopens it.
     */
    fun fillMoreSheet(panel: app.ui3.BottomSheetLayout, drafts: List<DraftData>?) {
        val kit = WidgetKit(themed)
        if (drafts == null) {
            panel.addView(kit.createLinkRow("Drafts") { dismissMoreSheet(); navigateTo(DraftsPage()) })
            panel.addView(kit.createLinkRow("Open the app") { dismissMoreSheet(); openApp() })
            panel.addView(kit.createLinkRow("Clear") { dismissMoreSheet(); onClearClicked() })
            return
        }
        for (d in drafts.sortedByDescending { it.updatedAt }) {
            panel.addView(kit.createPreference(d.displayTitle(), OdooModels.findModel(d.typeId).label) { dismissMoreSheet(); restoreDraft(d, null) })
        }
    }

    /** Ends the edit in the focused field, so text still being typed counts as entered. */
    fun flushEdits() {
        root?.findFocus()?.clearFocus()
    }

    fun clearState() = clearSession()

    fun dismiss() = close()

    /** The signature of the form when it was last kept as a draft ([Baselines.key]). */
    val draftTracker: Baselines get() = currentType

    /** Where prompt cards (the unsaved-changes card) show: the sheet's extras row, which Keep editing and Back empty. */
    fun overlayContainer(): LinearLayout = views.extrasRow

    fun showOverlay() = views.sheet.scrollToView(views.extrasRow)

    /** Closes the "More" sheet; a prompt card stays until its row is emptied. */
    fun hideOverlays() = dismissMoreSheet()

    fun openScreen(page: Page) = navigateTo(page)

    /** The sheet's Save as draft (QuickActions 6): keeps the open form as a draft, as the editor's (EditorActionDispatcher 2) does. */
    fun showChooser(auto: Boolean, onDone: (Any?) -> Any?) = submitDraft(auto, onDone)

    /** Saves the open form to Odoo through the save review (SaveReviewCoroutine 0), one save at a time. */
    fun saveEntry() {
        if (saving) return
        saving = true
        scope.launch(block = SaveReviewCoroutine(this, 0))
    }

    /** Puts [text] into the capture's text at the cursor; [reread] reads its contact again. */
    fun insertText(text: String, reread: Boolean) {
        val at = input.selectionStart.coerceAtLeast(0)
        input.text.insert(at, text)
        if (reread) updateContactState()
    }

    /** The panel's attachments: the file picker, the scroll capture and the upload status. */
    internal val appState: AttachController by lazy { AttachController(buildHost) }

    /** The "More" sheet under the name Back and ScreenActions 17 (its dismiss) use. */
    var binding: app.ui3.PanelDismisser?
        get() = moreSheet
        set(value) { moreSheet = value }

    /** Pages opened over the first one; Back hides them one by one ([hideTop]). */
    inner class PageStack { val pending: List<Page> get() = screenStack.drop(1) }
    val cacheSaver = PageStack()

    val extrasRow: LinearLayout get() = views.extrasRow

    /** Set once the user touches, types or moves accessibility focus in the sheet. */
    class TextGuard(@Volatile var userActive: Boolean = false)
    val textGuard = TextGuard()

    /** A record type chip was tapped: the form shows that type and a suggestion no longer replaces it. */
    fun onChipClicked(model: ModelInfo) {
        busy2 = true
        showItem(model)
    }

    // The company picker's reads (CompanyPicker, CompanySwitchTask).
    /** The open form, if any. */
    val form: FormWidget? get() = (screenStack.lastOrNull() as? DraftsPage)?.currentForm

    /** The open form as a draft; its key is its record type. */
    val draft: DraftData get() = planState

    /** Where the capture came from: the app (its package when known, its label) and the e-mail addresses in its text. */
    class CaptureSource(val appPackage: String, val appLabel: String, val emails: List<String>)
    val source: CaptureSource get() = CaptureSource("", capture?.assistResult?.appLabel.orEmpty(), contact.emails)

    /** The capture's text field. */
    fun textField(): EditText = input

    /** How the capture started ("Shared", "Screen capture", "Palette", or "" for none) and the saved draft it reopened, if any. */
    class Origin(val kindLabel: String, val draftId: String?)
    var reopenedDraftId: String? = null
    val origin: Origin? get() = Origin(capture?.source?.ifBlank { "Screen capture" }.orEmpty(), reopenedDraftId)

    /** Opens the company settings page over the form. */
    fun openCompanySettings() = navigateTo(app.companies.CompanyPage())

    /** Told the form's values after a company switch changed them; optional. */
    fun interface FormChangeListener { fun onChanged(values: Map<String, Any?>) }
    var onFormChanged: FormChangeListener? = null

    /** Empties [names] in the open form's record and redraws its values. */
    fun clearFields(names: Set<String>) {
        val f = form ?: return
        f.getRecord()?.let { record ->
            for (name in names) {
                record.store.setValue(null, name)
                record.pendingValues.remove(name)
            }
        }
        f.refresh()
    }

    companion object {
        /** True when [id] names one of the app's record types. */
        @JvmStatic
        fun isKnownId(id: String) = OdooModels.allModels().any { it.id == id }

        /** The form's state as a draft, the unsaved-changes signature's input. */
        @JvmStatic
        fun snapshotOf(panel: CaptureFormPanel): DraftData = panel.planState
    }

    /** Whether the panel is still open ([finished] not yet set): a query posted later is dropped. */
    val active: Boolean get() = !finished

    /** Runs a posted query ([performSearch]; DispatchRunnable 18). */
    fun runQuery(query: String) = performSearch(query)

    // The capture controller's names for the panel (CaptureController, through its host's bridge).
    fun isFormEdited(): Boolean = hasUnsavedChanges()

    /** The form's contact fields with their source link (AppServices.getErrorLog). */
    val entry: CaptureLink get() = CaptureLink(contact, contact.sourceUrl)

    /** Puts [entry]'s fields back as the contact, with its link; [manual] when the user entered them ([Options.manualEntry]). */
    fun apply(entry: CaptureLink, manual: Boolean) {
        contact = entry.form.copy(sourceUrl = entry.capturedUrl)
        if (manual) options.manualEntry = true
    }

    /** The open record type's chip: leaving a filled form asks first only while the type is enabled (AppServices.shouldConfirm). */
    val confirm: Chip get() = chipMap[chatInfo.id] ?: Chip()
    internal val files: AttachController get() = appState
    internal val attach: AttachController get() = appState
    /** The attachments session's key, which the vault keeps when it prunes (BackgroundSyncCoroutine). */
    val sessionKey: String get() = appState.session.id
    /** The file picker over the form, while one is open. */
    val activeOverlay: Any? get() = appState.pickerView
    /** The record's title: the form's name value (the Calendar type's title value), else the title read from the capture. */
    fun resolveTitle(): String = (accountRef?.headers?.let { it["name"] ?: it["title"] } as? String)?.trim().orEmpty().ifEmpty { contact.title }
    fun showResult(text: String) = showNotice("message", text)
    fun loadRecord(record: CtxRecord, mode: app.capture.model.CaptureMode2) = setRecording(record, mode)

    /** The input's hint, set again when the panel regains focus with nothing typed and no capture. */
    fun updateHint() {
        input.hint = if (capture == null) "Type or paste what to capture" else "Add a note"
    }

    /** The capture engine behind the panel; its controller re-checks the clipboard on focus. */
    @get:JvmName("getEngine")
    internal val engine = CaptureEngine()

    /** Holds the capture controller once one is attached to this panel (none yet: reads throw until then). */
    internal class CaptureEngine {
        lateinit var controller: app.assist.state.CaptureController
    }

    // ---- the save review (SaveReviewCoroutine 0): the plan of the form on top, and the views it swaps
    /**
     * The save plan of the form on top (its type, values, the capture as source, the card's screens in its order while the
     * sheet's switch is on or no shot shows it (the first as the shot, the others as "screen-N-of-M" files: loadState(true))
     * and the capture's files, linked to [linkedRecord], with the task section's follow-up and "Saved together" options);
     * null with no form, or while a field is not valid: the form shows the field's message and the sheet scrolls to it,
     * as the form's own save (LoginClickListener) stops.
     */
    suspend fun buildSavePlan(): CapturePlan? {
        val f = form ?: return null
        f.getFirstInvalidView()?.let { views.sheet.scrollToView(it); return null }
        val c = capture
        val attached = appState.loadState(views.imageToggle.isChecked || c?.bitmap == null)
        val shot = attached.payload
        val source = app.capture.model.SourceInfo(
            appLabel = c?.source.orEmpty(),
            capturedAtMillis = c?.timestamp ?: System.currentTimeMillis(),
            capturedBy = "",
            originalText = c?.screenText.orEmpty(),
            manual = c == null,
        )
        val target = linkedRecord?.let { app.capture.model.TargetRef(it.model, app.capture.model.IdNameRecord(it.id, it.title)) }
        return CapturePlan(java.util.UUID.randomUUID().toString(), chatInfo, f.getValues(), source, shot, options.calendarRow?.currentEvent(), target = target,
            files = attached.entries.filterIsInstance<app.capture.model.Attachment>(), options = taskSection.draftData)
    }

    /** The model of the linked record, whose other records the review lists for a change of target; null with none linked. */
    class RecordSearch(private val model: String) { fun model(): String = model }
    val recordSearch: RecordSearch? get() = linkedRecord?.let { RecordSearch(it.model) }

    /** The record the capture goes to. */
    inner class RecordState { fun current(): CtxRecord? = linkedRecord }
    val recordState = RecordState()

    /** What saving the edited record would change: its fields whose values differ from the loaded ones; null for a new record. */
    class FieldDiff(val changes: List<model.FieldChange>)
    val diff: FieldDiff?
        get() {
            val data = form?.getRecord()?.data ?: return null
            val saved = data.savedValues ?: return null
            val changes = data.values.keys.filter { data.values[it] != saved[it] }.map { key ->
                model.FieldChange(key, data.fieldDefs[key]?.label ?: key, saved[key]?.toString().orEmpty(), data.values[key]?.toString().orEmpty())
            }
            return FieldDiff(changes)
        }

    fun editorView(): LinearLayout = views.formContainer
    fun editorScroll(): View = window().getChildAt(0) ?: window()
    fun actionBar(): LinearLayout = views.bottomBar
    fun onReviewShown() = announce("Review before saving")
    /** Back from the review to the form. */
    fun hideReview() {
        reviewView().visibility = View.GONE
        editorScroll().visibility = View.VISIBLE
        actionBar().visibility = View.VISIBLE
    }
    fun saveDirect(plan: CapturePlan) = executePlan(plan)

    // The capture's event inputs as CaptureActions' Google Calendar step reads them (ScreenProvider.screen).
    /** Where the capture came from; its e-mail addresses become the event's attendees (RecordBuilder). */
    val recordSource: CaptureSource get() = source
    /** The record type the form shows. */
    val recordType: ModelInfo get() = chatInfo

    // ---- Members ScreenActions' kinds use ----

    /** Takes [state] as the capture's contact; [redraw] builds the open page again with it. */
    fun applyFormState(state: Extraction, redraw: Boolean) {
        contact = state
        if (redraw && screenStack.isNotEmpty()) renderTop()
    }

    /** What the capture's text is recognised as when searched for (a phone, an e-mail, a name ...). */
    val lookupResult: app.menu.LookupResult? get() = input.text.toString().takeIf { it.isNotBlank() }?.let { app.menu.LookupParser.parse(it) }

    private var duplicateLookup: app.capture.model.SearchDebouncer? = null

    /** The duplicate lookup over the shown type's duplicate fields; null when the type has no Odoo model or none. */
    internal val autoSaver: app.capture.model.SearchDebouncer?
        get() {
            val model = chatInfo.model ?: return null
            if (chatInfo.dupes.isEmpty()) return null
            duplicateLookup?.takeIf { it.session.model == model }?.let { return it }
            return app.capture.model.SearchDebouncer(scope, client, app.core.Session(model, chatInfo.dupes)).also { duplicateLookup = it }
        }

    /** The capture's source as the form labels it: a capture without one is a screen capture. */
    fun classifySource(): String = capture?.let { it.source.ifBlank { "Screen capture" } }.orEmpty()

    // ---- Members the startup sequence (SaveReviewCoroutine) uses ----

    /** True once the record type chips are made (StartupStep 0). */
    var chipsLoaded = false

    /** The connection as last read, and the record types the user may create there (null while unread or not connected). */
    var connectionState: app.capture.model.ConnectionStatus? = null
    var modelCatalog: app.capture.model.AccessResult? = null

    /** The signed-in user, once read. */
    var user: app.capture.model.IdNameRecord? = null

    /** Shows a missing or lost connection as the panel's "status" notice; a working one clears it. */
    fun showStatus(state: app.capture.model.ConnectionStatus?) {
        showNotice("status", if (state != null && state.connected && !state.sessionLost) null else state?.describeStatus() ?: "Not connected")
    }

    /** Sets each type's chip from the settings and [modelCatalog]: off, with why, where the user may not create it. */
    fun refreshModels() {
        val settings = app.form.AppSettings.INSTANCE.settings()
        for (model in OdooModels.allModels()) {
            val chip = chipMap.getOrPut(model.id) { Chip() }
            val access = modelCatalog?.accessMap?.values?.firstOrNull { it.id == model.id }
            chip.enabled = settings.allows(model.id) && access?.available != false
            chip.label = if (!settings.allows(model.id)) "turned off in settings" else access?.reason
        }
    }

    /** Builds the open page again, with the chips and status as they are now. */
    fun updateViews() {
        if (root != null && screenStack.isNotEmpty()) renderTop()
    }

    /** The signed-in user's name in the panel's notices while the panel is open. */
    inner class UserBadge {
        fun refresh() = showNotice("user", user?.let { "Signed in as ${it.recordName}" })
    }
    val userBadge: UserBadge? get() = if (root != null) UserBadge() else null

    /** The matches of the linked record's model ([recordSearch]) while shown in the extras row. */
    var searchPanel: shared.SearchPanel? = null

    fun showSearchPanel() {
        val search = recordSearch ?: return
        searchPanel?.let { views.extrasRow.removeView(it.root) }
        val panel = shared.SearchPanel(themed, search.model())
        views.extrasRow.addView(panel.root)
        searchPanel = panel
    }
}
