package jobs

import app.calendar.CalendarMessageException
import app.calendar.EntryStatus
import app.calendar.LocallyChanged
import app.calendar.PhoneEventRecord
import app.calendar.Removed
import app.calendar.Unchanged
import app.overlay.CaptureRequest
import app.ui.CaptureFormPanel
import app.ui.MeetingPanel
import app.util.AiRecordExtractor
import app.util.AiSettings
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background work of the plan's panels. Kind 21: the AI read of a capture ([form] shows [capture]):
 * the screenshot and its text go to the AI with the user's key and model, and its reply is merged
 * into the form's on-device extraction. Kind 25: removes one of this app's events from the phone
 * calendar ([status]; kept when it was edited in the Calendar app) and the meeting's link to it
 * ([record]; the Odoo meeting stays), then tells the user and reloads the list. [completion] is
 * the compiled form's continuation slot; callers pass null.
 */
internal class BackgroundJob(
    private val record: PhoneEventRecord?,
    private val panel: MeetingPanel?,
    private val status: EntryStatus?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    private var form: CaptureFormPanel? = null
    private var capture: CaptureRequest? = null
    private var reader: AiRecordExtractor = AiRecordExtractor

    constructor(form: CaptureFormPanel, capture: CaptureRequest, completion: Continuation<*>?, kind: Int) :
        this(null, null, null, completion, kind) {
        this.form = form
        this.capture = capture
    }

    /** The AI read of [capture] with [reader] (ActionRunnable2 18). */
    constructor(form: CaptureFormPanel, capture: CaptureRequest, reader: AiRecordExtractor, completion: Continuation<*>?, kind: Int) :
        this(form, capture, completion, kind) {
        this.reader = reader
    }

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            21 -> {
                val form = form!!
                val capture = capture!!
                val base = form.contact
                val read = withContext(Dispatchers.IO) {
                    runCatching {
                        val model = AiSettings.sp.getString("aiModel", "claude-haiku-5-5") ?: "claude-haiku-5-5"
                        reader.extractRecord(AiSettings.apiKey, model, capture.bitmap, capture.screenText, base)
                    }
                }
                // Only while the form still shows this capture; a failed read keeps the on-device one.
                if (form.capture === capture) read.onSuccess { form.contact = it }
            }
            25 -> {
                val panel = panel!!
                val record = record!!
                val status = status!!
                val env = panel.env
                val message = withContext(Dispatchers.IO) {
                    runCatching {
                        when (val outcome = env.odooModel.preferences.deleteEvent(status.entry.eventId, false)) {
                            Removed, Unchanged -> {
                                env.odooModel.database.removeEvent(record)
                                "Removed from the phone calendar. The Odoo meeting is unchanged."
                            }
                            LocallyChanged -> "You changed that event in the Calendar app, so it was kept."
                            is CalendarMessageException -> outcome.message
                        }
                    }.getOrElse { it.message ?: "Calendar error." }
                }
                env.host.showMessage(message)
                // Cleared so the next render reads the phone calendar again.
                panel.phoneEvents = null
                env.onDataChanged?.run()
            }
        }
    }
}
