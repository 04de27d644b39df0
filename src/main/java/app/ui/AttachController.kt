/*
 * Keeps one capture session of screens and files and connects it to the file picker, the in-app
 * picker panel, the scroll capture and the attachments card. openFilePicker launches the system
 * picker and points the shared result slot at a ResultDispatcher. showPicker builds a
 * FileListPanel over a MediaListViewModel whose validator comes from the app's limits. applyStatus
 * turns a save's grants and steps into card messages, and markSent and startCapture let a finished
 * save's items drop out when the next capture begins. Writes to the session's entries and files
 * happen under the session's lock, and the card's callbacks expect showStatus to have created the
 * card first.
 */
package app.ui

import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.activity.AttachPickIntents
import app.calls.DispatchRunnable
import app.calls.TaskRunner
import app.capture.model.Attachment
import app.capture.model.ChoiceItem
import app.capture.model.ChoiceValue
import app.capture.model.AttachmentLimits
import app.capture.model.SaveSteps
import app.filter.ServiceFactory
import app.form.AppSettings
import app.odoo.sync2.OdooAdapter
import app.runtime.ComponentFactory
import calendar.sync.AttachmentsView
import calendar.sync.BitmapCache
import calendar.sync.FileListPanel
import calendar.sync.StateUpdateTask
import app.media.ChoiceOption
import app.media.ClassifiedItem
import app.media.FileCategory
import app.shortcut.SetupActionTask
import app.ui3.ClickHandler
import images.ImageLoader
import listeners.Callbacks
import media.ThumbFetcher
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import outbox.DraftUtils
import app.media.AttachVault
import app.media.AttachmentValidator
import app.media.CaptureSession
import app.media.DocumentFolderReader
import app.media.GrantInfo
import app.media.folder
import app.media.note
import app.media.summary
import app.media.ItemStatus
import app.media.MediaItem
import app.media.MediaListViewModel
import app.media.MergedPayload
import app.media.Message
import app.media.OwnerKind
import app.media.ScreenAdder
import app.media.UiHelpers
import app.media.database
import app.media.chatSettings

/**
 * The card's actions arrive through the Callbacks overrides at the end of the class and are
 * forwarded to statusSheet, so most of them throw if showStatus has not run yet.
 */
internal class AttachController(val host: ToastNotifier) : Callbacks {
    val context: ContextThemeWrapper = host.app.themedContext
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Given to each picker's MediaListViewModel as its callback.
     */
    private val scanCallback = MainThreadExecutor(this)
    /**
     * Created on the first showPicker and shared by every later picker, so their scans run one at
     * a time on a single thread.
     */
    private val scanExec: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    val imageCache = ComponentFactory()
    /**
     * The getters below return whatever session holds when they are called, not the value it had
     * at construction.
     */
    var session = CaptureSession()
    val container: LinearLayout = UiHelpers.newVerticalLayout(context, 1)
    val closeCallback: OverlayPanel = OverlayPanel(this)
    @JvmField var scanner: ScreenAdder = ScreenAdder(
        session, closeCallback,
        ResultDispatcher(this, 1)
    )

    init {
        AttachVault.init(context)
        // A pick that came back while no capture was waiting joins this one.
        chatSettings?.let { chatSettings = null; ResultDispatcher(this, 0).deliver(it) }
    }

    /** The scroll capture under the name the panel's idle close reads. */
    val selection: ScreenAdder get() = scanner

    /** The scroll capture under the bubble's "add a screen" name ([ScreenAdder.add]). */
    val attachments: ScreenAdder get() = scanner
    /** The capture session the files card imports into (CaptureController reads it as files.store). */
    val store: CaptureSession get() = session
    /** The session under the name the attachments card's screen removal reads. */
    val optionStore: CaptureSession get() = session

    /**
     * An empty path means there is no upload target, and uploadPending then does nothing.
     */
    @Volatile private var pendingPath = ""
    /**
     * Runs on a single thread, so uploads run in the order they were submitted.
     */
    private val uploadExecutor = lazy { Executors.newSingleThreadExecutor() }

    private val observer: OdooAdapter = OdooAdapter(this)
    private var statusSheet: AttachmentsView? = null
    var overlay: BlockLayout? = null
    var pickerView: FileListPanel? = null
    /** The open file picker (only read while one is open: CaptureFormPanel.activeOverlay). */
    val picker: FileListPanel get() = pickerView!!
    var job: TaskRunner? = null
    var active = false
    /**
     * The last list built by applyStatus, kept so that a card created later by showStatus starts
     * with the same marks.
     */
    private var items: ArrayList<Message>? = null
    /**
     * Is true only while scanner.cancel runs inside reset.
     */
    private var clearing = false

    /**
     * Does nothing unless a save is in progress; under the session lock it clears saving, gives
     * the session a new "mc…a" tag and notifies its listeners.
     */
    fun resetSession() {
        val current = session
        if (!current.saving) return
        synchronized(current.lock) {
            current.saving = false
            current.sessionTag = "mc" + DraftUtils.randomHex(12) + "a"
            current.notifyListeners()
        }
    }

    /**
     * Tears down in order: the scroll capture, the overlay, the picker, the card's listener, the
     * result slot and then the bitmap cache; statusSheet itself stays assigned.
     */
    fun reset() {
        clearing = true
        // runCatching lets the rest of the teardown run even when cancel throws.
        runCatching { scanner.cancel() }
        clearing = false
        removeOverlay()
        removePicker()
        val sheet = statusSheet
        if (sheet != null) {
            // The click handler comes off the card's own draft session, which is not necessarily
            // the current session.
            val draftSession = sheet.draft
            if (draftSession != null) {
                val clickHandler = sheet.clickHandler
                draftSession.listeners.remove(clickHandler)
            }
        }
        // Drops the ResultDispatcher that openFilePicker put in this slot.
        database = null
        (imageCache.tertiary as BitmapCache).evictAll()
    }

    /** The screens and files the last complete save sent ([markSent]); the next capture leaves them behind ([startCapture]). */
    private var sent: Set<String> = emptySet()

    /** After a complete save: what it sent, which stays on the card with its marks until the next capture. */
    fun markSent() {
        // Screens a and b plus file f give {a, b, f}. Screen and file ids share one set, so an id
        // used by both still removes both in startCapture.
        sent = (session.screens().map { it.id } + session.getFiles().map { it.id }).toSet()
    }

    /** A new capture starts with only its own items: the last complete save's screens and files leave the session, their marks the card. */
    fun startCapture() {
        // If no save completed since the last start, the session is left alone and no listeners
        // fire.
        if (sent.isEmpty()) return
        // Both removals happen and listeners are notified while the lock is held, so observers
        // never see only one list trimmed.
        synchronized(session.lock) { session.entries.removeAll { it.id in sent }; session.files.removeAll { it.id in sent }; session.notifyListeners() }
        sent = emptySet()
        // Clears items and rebinds the card with a null list, which wipes the per-item marks of
        // the previous save.
        applyStatus(null, null)
    }

    fun openFilePicker(path: String) {
        val notifier = host
        val panel = notifier.app
        // A visible panel is hidden while the picker is open. If the launch throws, it comes back
        // at once because the picker never opened.
        if (panel.overlayView != null && panel.visible) panel.collapse()
        // What the picker returns comes back to this controller.
        database = ResultDispatcher(this, 0)
        // A failed launch is caught here instead of escaping to the caller.
        val result = runCatching {
            val ctx = context
            ctx.startActivity(AttachPickIntents.createPickIntent(ctx, path))
        }
        // The result slot stays pointed at this controller even when the launch failed.
        if (result.exceptionOrNull() != null) {
            if (panel.overlayView != null) panel.bringBack()
            notifier.showToast("Could not open the file picker.")
        }
    }

    /**
     * Only one picker exists at a time: any open one is removed before the new panel is built.
     * Nothing happens when the panel has no root.
     */
    fun showPicker() {
        val group = host.app.root ?: return
        removePicker()
        val factory = ServiceFactory(28)
        val shareLazy = AttachVault.shareLazy
        val reader = shareLazy.value as DocumentFolderReader
        val currentSession = session
        val service = scanExec
        val firstScreen = session.screens().firstOrNull() as MediaItem?
        val since = if (firstScreen != null) firstScreen.timestamp else 0L
        val limits = AppSettings.settings.limits
        val maxMb = limits.maxMb
        val allowedMime = limits.allowedMime
        val limitsValue = AttachmentLimits(maxMb, allowedMime)
        val audioAllowed = AttachVault.isAudioAllowed()
        // Turning the list into a set collapses duplicate extensions.
        val blocked = limits.extraBlockedExt.toSet()
        val validator = AttachmentValidator(limitsValue, audioAllowed, blocked)
        val callback = scanCallback
        val viewModel = MediaListViewModel(reader, factory, currentSession, service, callback, since, validator)
        val folderReader = shareLazy.value as DocumentFolderReader
        val closer = OverlayPanel(this)
        val b3 = context
        val cache = imageCache
        val panel = FileListPanel(b3, viewModel, cache, folderReader, closer)
        // The elevation is 32 dp turned into pixels, so a density of 2.0 gives 64 px.
        panel.setElevation(b3.getResources().displayMetrics.density * 32.0f)
        // -1 is MATCH_PARENT, so the panel fills the root in both directions.
        group.addView(panel, FrameLayout.LayoutParams(-1, -1))
        pickerView = panel
        // Runs only after the panel is attached and stored in pickerView.
        panel.state.openSelected()
    }

    fun removePicker() {
        val m1 = pickerView
        if (m1 != null) {
            // Failures in cache cleanup are swallowed so that the view is still detached.
            runCatching {
                m1.state.loadJob = null
                (m1.thumbs.tertiary as BitmapCache).evictAll()
            }
            val p = m1.parent as? ViewGroup
            if (p != null) {
                val v = m1
                p.removeView(v)
            }
        }
        // Cleared in every case, so this also serves as a plain reset when no picker is open.
        pickerView = null
    }

    /**
     * Captures the session and path as they are at call time; a rejected submit is swallowed by
     * runCatching.
     */
    fun uploadPending() {
        val current = session
        val p = pendingPath
        if (current.isEmpty() || p.length == 0) return
        runCatching {
            (uploadExecutor.value as ExecutorService).execute(
                DispatchRunnable(this@AttachController, p, current)
            )
        }
    }

    /**
     * Loads the merged payload on the IO dispatcher. With full, it returns the payload's data and
     * all parts. Otherwise data is null and only the parts not tied to a screen folder remain.
     */
    suspend fun loadState(full: Boolean): ImportBundle {
        val payload = withContext(
            Dispatchers.IO,
            CaptureSuspendLambda(this, null, 3) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?
        )
        val payload2 = payload as MergedPayload
        val parts = payload2.parts
        if (full) return ImportBundle(payload2, payload2.data, parts)
        // Drop the parts whose key already belongs to a screen entry.
        val tags: MutableList<GrantInfo> = payload2.tags
        val screens: MutableList<GrantInfo> = ArrayList<GrantInfo>()
        val tagSize = tags.size
        var tagIndex = 0
        while (tagIndex < tagSize) {
            val tag = tags[tagIndex]; tagIndex++
            if (tag.owner == OwnerKind.SCREEN) screens.add(tag)
        }
        val folders: MutableList<String> = ArrayList<String>()
        val screenSize = screens.size
        var screenIndex = 0
        while (screenIndex < screenSize) {
            val screen = screens[screenIndex]; screenIndex++
            val folder = screen.folder
            // Screen grants without a folder add nothing to the filter.
            folder?.let { folders.add(it) }
        }
        val set = folders.toSet()
        val rest = ArrayList<Attachment>()
        val partSize = parts.size
        var partIndex = 0
        while (partIndex < partSize) {
            val part = parts[partIndex]; partIndex++
            if (set.contains(part.lazyContent).not()) rest.add(part)
        }
        return ImportBundle(payload2, null, rest)
    }

    fun removeOverlay() {
        // A failure in the window manager is ignored, and overlay is cleared anyway.
        overlay?.let { runCatching { host.app.service.windowManager.removeView(it) } }
        overlay = null
    }

    /** Shows the attachments card in [section] (the sheet's); it redraws on every change of the capture's session. */
    fun showStatus(section: LinearLayout) {
        // The card shares imageCache's bitmap cache, which reset evicts.
        val card = AttachmentsView(context, this, ImageLoader(imageCache.tertiary as BitmapCache), ThumbFetcher(context.contentResolver))
        section.addView(card)
        statusSheet = card
        // Binds with the last items, so marks from a save made before the card existed still show.
        AttachmentsView.bind(card, session, items)
        // Registering as a session listener is what makes the card redraw on every session change.
        session.listeners.add(card.clickHandler)
    }

    // The card's actions: a screen's tap, Earlier, Later and Remove (ClickHandler 4, StateUpdateTask 0, 1, 2), a
    // file's Remove (SetupActionTask 15), Try again, Add screen, Add files and WhatsApp files (as SessionAction 3).
    override val controller: Any get() = this
    override fun moveTextLabel(index: Int, id: String) = observer.moveItem(index, id)
    /**
     * The position is 1-based: an id at index 2 gives 3, and an unknown id gives -1 + 1 = 0.
     */
    private fun screen(id: String) = ChoiceOption(id, session.screens().indexOfFirst { it.id == id } + 1, "", false, false, null)
    override fun onScreenTapped(id: String) = statusSheet!!.let { ClickHandler(it, 4, screen(id)).onClick(it) }
    override fun onMoveEarlier(id: String) = StateUpdateTask(statusSheet!!, screen(id), 0)()
    override fun onMoveLater(id: String) = StateUpdateTask(statusSheet!!, screen(id), 1)()
    override fun onRemoveScreen(id: String) = StateUpdateTask(statusSheet!!, screen(id), 2)()
    /**
     * statusSheet is passed even when null, together with an item that carries only the id.
     */
    override fun onRemoveFile(id: String) { SetupActionTask(statusSheet, 15, ClassifiedItem(id, "", "", FileCategory.OTHER, null, null))() }
    override fun onRetryFailed() = host.app.retryLast()
    override fun onAddScreen() = scanner.add()
    override fun onAddFiles() = openFilePicker("files")
    /**
     * active is set before the launch, even if the launch then fails.
     */
    override fun onPickWhatsApp() { active = true; openFilePicker("whatsapp") }

    /**
     * Builds one Message per grant, with this precedence: a note means DUPLICATE, then a summary
     * means SKIPPED, then a missing step value means WAITING, and otherwise the step's state
     * decides. A null payload gives a null list.
     */
    fun applyStatus(payload: MergedPayload?, steps: SaveSteps?) {
        val list = payload?.let { p ->
            val tags: MutableList<GrantInfo> = p.tags
            val mutableList = ArrayList<Message>(tags.size)
            val size: Int = tags.size
            var index = 0
            while (index < size) {
                val grant = tags[index]; index++
                val folder = grant.folder
                val owner = grant.owner
                val label = grant.label
                var summary: String? = grant.summary
                // A grant is matched to a save step when the step id equals the grant's folder; a
                // grant without a folder never matches.
                val stepValue: ChoiceItem? = if (folder == null) null else steps?.steps?.firstOrNull { s -> s.id == folder }
                val value: ChoiceValue? = stepValue?.value
                val note = grant.note
                mutableList += when {
                    note != null -> {
                        // A note "IMG_1" with no summary gives "Same as IMG_1"; an existing
                        // summary is kept as it is.
                        if (summary == null) summary = "Same as $note"
                        Message(label, owner, ItemStatus.DUPLICATE, summary)
                    }
                    summary != null -> Message(label, owner, ItemStatus.SKIPPED, summary)
                    value == null -> Message(label, owner, ItemStatus.WAITING, "Waiting")
                    else -> when (value.state) {
                        ItemState.PENDING  -> Message(label, owner, ItemStatus.WAITING, "Waiting")
                        ItemState.SENDING  -> Message(label, owner, ItemStatus.SENDING, "Sending")
                        ItemState.DONE     -> {
                            // alreadyPresent gives a different text but the same DONE status.
                            val res = if (value.alreadyPresent) "Attached (found in Odoo, not sent twice)" else "Attached"
                            Message(label, owner, ItemStatus.DONE, res)
                        }
                        ItemState.BLOCKED  -> Message(
                            label, owner, ItemStatus.BLOCKED,
                            value.hint.takeIf { it.isNotBlank() } ?: "Waiting for the record"
                        )
                        ItemState.FAILED   -> {
                            val res = value.hint.takeIf { it.isNotBlank() } ?: "Could not be attached"
                            Message(label, owner, ItemStatus.FAILED, res)
                        }
                        // An abandoned step is reported as UNKNOWN, not FAILED, because the
                        // transfer may have arrived.
                        ItemState.ABANDONED -> Message(
                            label, owner, ItemStatus.UNKNOWN,
                            "The connection dropped. Odoo may have it; Try again checks first."
                        )
                    }
                }
            }
            mutableList
        }
        // Stored even when no card exists yet, so that showStatus can bind it later.
        items = list
        statusSheet?.let { AttachmentsView.bind(it, session, list) }
    }
}
