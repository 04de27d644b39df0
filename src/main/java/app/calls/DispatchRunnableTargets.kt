package app.calls

import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import app.address.Extraction
import app.capture.model.CaptureMode2
import app.capture.model.FieldSpec
import app.capture.model.IdNameRecord
import app.capture.model.ModelInfo
import app.dispatch.FormController
import app.domain2.FieldDef
import app.domain2.RecordData
import app.domain2.RecordSync
import app.ui.FormWidget
import forms.RecordForm
import java.time.LocalDate
import kotlinx.coroutines.Job
import outbox.DraftData
import panel.OptionsBlock
import panel.RecordModel
import records.LineRow
import app.form.AppSettings
import app.form.AttachmentLimits
import app.form.SettingsData
import app.media.AttachVault
import app.media.AttachmentValidator
import app.media.CaptureSession
import app.media.ModeItems
import app.media.PendingAttachment
import app.ui.AttachController
import app.ui.CaptureFormPanel
import app.ui.ToastNotifier
import attach.Attachments
import com.synoria.capture.service.OverlayService
import status.ButtonState
import java.util.WeakHashMap

// Members the kinds of DispatchRunnable read on classes that name them otherwise.

/** Shows the "+" button of [service] as active or not. */
internal fun OverlayService.Companion.updateButtonActive(service: OverlayService, state: ButtonState) {
    service.bubbleController.bubbleView?.bubbleView?.isActivated = state.active
}

/** The service's window manager. */
internal val OverlayService.wm: WindowManager get() = windowManager

/** The form page's scroll view (kind 6 scrolls a row of [CaptureController.content] into view). */
internal val CaptureController.scroller: android.view.View get() = view

/** The panel the attach controller reports to, and its open popup (the "More" sheet). */
internal val ToastNotifier.window: CaptureFormPanel get() = app
internal val CaptureFormPanel.popup: Any? get() = moreSheet
internal fun CaptureFormPanel.closePopup() = dismissMoreSheet()
internal fun ToastNotifier.showMessage(message: String) = showToast(message)

/** What the file picker returned: the folder grant's verdict and the picked files. */
internal val ModeItems.result: StatusMessage? get() = status
internal val ModeItems.files: Any get() = items
internal val StatusMessage.done: Boolean get() = flag

/** Whether the attach panel closes (running [onDone]) once a folder grant is done. */
internal class CloseRequest(var closeWhenDone: Boolean = false, var onDone: Runnable? = null)
private val closeRequests = WeakHashMap<AttachController, CloseRequest>()
private val AttachController.closeRequest: CloseRequest get() = closeRequests.getOrPut(this) { CloseRequest() }
internal var AttachController.closeWhenDone: Boolean
    get() = closeRequest.closeWhenDone
    set(value) { closeRequest.closeWhenDone = value }
internal var AttachController.onDone: Runnable?
    get() = closeRequest.onDone
    set(value) { closeRequest.onDone = value }

/** The panel comes back, with the file picker when it was open. */
internal fun AttachController.resume() {
    host.app.bringBack()
    if (active) showPicker()
}

/** One file added to the capture: taken or not ([accepted], else [message] says why), and already in it ([duplicate]). */
internal class FileImport(val message: String, val accepted: Boolean, val duplicate: Boolean)
internal class FileImporter(private val session: CaptureSession) {
    fun add(file: PendingAttachment, check: (PendingAttachment) -> String?): FileImport =
        session.addFile(file, check).let { FileImport(it.message, it.inCapture, it.alreadyThere) }
}
internal val AttachController.importer: FileImporter get() = FileImporter(session)

/** The attachment limits in the order the file check takes them. */
internal fun FileRules(allowedTypes: List<String>, maxSizeMb: Int) = app.capture.model.AttachmentLimits(maxSizeMb, allowedTypes)
internal fun AttachmentValidator.checkFile(file: PendingAttachment): String? = validateFile(file)
internal fun Attachments.isEnabled(): Boolean = AttachVault.isAudioAllowed()

/** The stored settings as they are now, and their attachment limits. */
internal fun AppSettings.snapshot(): SettingsData = settings
internal val SettingsData.attachLimits: AttachmentLimits get() = limits
internal val AttachmentLimits.allowedTypes: List<String> get() = allowedMime
internal val AttachmentLimits.maxSizeMb: Int get() = maxMb
internal val AttachmentLimits.blockedExtensions: List<String> get() = extraBlockedExt

// ---- What kind 17 (a form made for the capture form panel) reads on the panel and its form ----

/** What the capture's text is read as, for the form to fill from. */
internal fun CaptureFormPanel.smart(): Extraction = contact

/** Which capture mode the form is in, and whether a draft was restored into it. */
internal class ModeTracker(var mode: CaptureMode2 = CaptureMode2.AUTO, var locked: Boolean = false, var count: Int = 0, var restored: Boolean = false)

/** What the form's follow-up shows, by [kind]: "note" for a note on a linked record, "new" otherwise. */
class FollowUpState(val kind: String)

/** The records related to the form's record, listed under it. */
internal class RelatedPanel(val root: LinearLayout) {
    fun show(records: List<Any?>) {
        root.removeAllViews()
        for (record in records) root.addView(TextView(root.context).apply { text = record.toString() })
    }
}

/** The panel's form as kind 17 sets it up. */
internal class FormSetup(app: CaptureFormPanel) {
    var controller: FormController? = null
    var initialValues: Map<String, Any?> = emptyMap()
    var pendingDraft: Lazy<DraftData>? = null
    val modeTracker = ModeTracker()
    var prefillJob: Job? = null
    var section: RecordForm? = null
    var relatedPanel: RelatedPanel? = null
    var saveMode: CaptureMode2? = null
}
private val formSetups = WeakHashMap<CaptureFormPanel, FormSetup>()
private val CaptureFormPanel.setup: FormSetup get() = formSetups.getOrPut(this) { FormSetup(this) }
/** The controller of the panel's form (the panel's capture controller is [controller]). */
internal var CaptureFormPanel.formController: FormController?
    get() = setup.controller
    set(value) { setup.controller = value }
/** The values the panel's form opens with: Edit again sets them, a new capture drops them. */
internal var CaptureFormPanel.initialValues: Map<String, Any?>
    get() = setup.initialValues
    set(value) { setup.initialValues = value }
internal var CaptureFormPanel.pendingDraft: Lazy<DraftData>?
    get() = setup.pendingDraft
    set(value) { setup.pendingDraft = value }
internal val CaptureFormPanel.modeTracker: ModeTracker get() = setup.modeTracker
internal var CaptureFormPanel.prefillJob: Job?
    get() = setup.prefillJob
    set(value) { setup.prefillJob = value }
internal var CaptureFormPanel.section: RecordForm?
    get() = setup.section
    set(value) { setup.section = value }
internal val CaptureFormPanel.relatedPanel: RelatedPanel? get() = setup.relatedPanel
internal var CaptureFormPanel.saveMode: CaptureMode2?
    get() = setup.saveMode
    set(value) { setup.saveMode = value }
/** The sheet's caption follows the loaded form (the page itself stays: building it again would make a new form). */
internal fun CaptureFormPanel.refreshHeader() = views.refresh()
internal fun CaptureFormPanel.refreshActions() = refreshModels()

/** The save options of the panel's form, as a restored draft sets them. */
internal data class SaveOptions(val attachSource: Boolean = true, val embedImages: Boolean = true, val appendLog: Boolean = false)
internal class OptionsState {
    var updating = false
    var calendarOn = false
    var calendarSwitch: CompoundButton? = null
    var tasksTouched = false
    var tasksRow = OptionsBlock(null)
    var saveOptions = SaveOptions()
    var type: ModelInfo? = null
    var typeState: Any? = null
}
private val optionsStates = WeakHashMap<CaptureFormPanel.Options, OptionsState>()
private val CaptureFormPanel.Options.state: OptionsState get() = optionsStates.getOrPut(this) { OptionsState() }
internal var CaptureFormPanel.Options.updating: Boolean
    get() = state.updating
    set(value) { state.updating = value }
internal var CaptureFormPanel.Options.calendarOn: Boolean
    get() = state.calendarOn
    set(value) { state.calendarOn = value }
internal val CaptureFormPanel.Options.calendarSwitch: CompoundButton? get() = state.calendarSwitch
internal var CaptureFormPanel.Options.tasksTouched: Boolean
    get() = state.tasksTouched
    set(value) { state.tasksTouched = value }
internal val CaptureFormPanel.Options.tasksRow: OptionsBlock get() = state.tasksRow
internal var CaptureFormPanel.Options.saveOptions: SaveOptions
    get() = state.saveOptions
    set(value) { state.saveOptions = value }
internal val CaptureFormPanel.Options.type: ModelInfo? get() = state.type
internal val CaptureFormPanel.Options.typeState: Any? get() = state.typeState

/** Shows [type] as the options' record type, with its [typeState]. */
internal fun CaptureFormPanel.Options.bind(type: ModelInfo, typeState: Any?) {
    state.type = type
    state.typeState = typeState
}

/** The follow-up section; [restore] opens it when the draft had a follow-up on. */
internal val CaptureFormPanel.Options.followUp: CaptureFormPanel.ActivitySection? get() = activity
internal fun CaptureFormPanel.ActivitySection.restore(on: Boolean, summary: String, due: LocalDate?, typeName: String?) {
    expanded = on
}

/** An activity type as a draft stores it ("<id>:<name>"). */
internal fun ActivityTypeOpt(id: Int, name: String): ActivityTypeOpt = ActivityTypeOpt("", IdNameRecord(id, name))
internal val ActivityTypeOpt.name: String get() = rec.name

/** A type's saved defaults. */
internal fun SettingsData.savedDefaults(typeId: String): Map<String, String> = defaultsFor(typeId)

/** The field a type's form is filled from, and its relational fields. */
internal val ModelInfo.prefillKey: String? get() = titleField
internal val ModelInfo.related: List<FieldSpec> get() = fields.filter { it.model != null }

/** The record a form with lines loaded, once it has. */
private val loadedModels = WeakHashMap<FormWidget, Lazy<RecordModel>>()
internal val FormWidget.loaded: Lazy<RecordModel>? get() = loadedModels[this]

/** A record's fields and their defaults, and the rows of its one2many fields. */
internal val RecordSync.schema: RecordData get() = store
internal val RecordData.fields: Map<String, FieldDef> get() = fieldDefs
internal fun RecordData.defaults(): Map<String, Any?> = fieldDefs.mapValues { it.value.defaultValue }
internal val RecordData.lines: LinkedHashMap<String, List<LineRow>>
    get() {
        val lines = LinkedHashMap<String, List<LineRow>>()
        for ((name, def) in fieldDefs) {
            if (def.type != "one2many") continue
            lines[name] = (values[name] as? List<*>).orEmpty().map { row ->
                val rowValues = (row as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }.orEmpty()
                LineRow(rowValues, rowValues["display_name"] as? String)
            }
        }
        return lines
    }

/** What a form controller holds: its fields, its related records, how it saves. */
internal fun FormController.fields(): List<FieldSpec> = (this as? RecordForm)?.type?.fields.orEmpty()
internal fun FormController.relatedRecords(): List<Any?> = emptyList()
internal fun FormController.saveMode(): CaptureMode2 = CaptureMode2.AUTO
