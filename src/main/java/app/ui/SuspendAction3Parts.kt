package app.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.model.ModelInfo
import app.capture.model.OdooClient
import app.capture.model.SessionManager
import com.synoria.capture.service.OverlayService
import org.json.JSONArray
import org.json.JSONObject

/** A field's choice options loaded off the main thread (SuspendAction3 case 1), kept by key. */
internal class OptionLoader(private val onRender: (Set<*>?) -> Unit) {
    var loading = false
    val cache = HashMap<String, Set<*>>()
    var currentKey: String? = null

    /** Shows the options of [currentKey]. */
    fun render() = onRender(cache[currentKey])
}

/** A section of the capture form: [put] sets a field's value (value first, then the field). */
class FormSection(val values: LinkedHashMap<String, Any?> = LinkedHashMap()) {
    fun put(value: Any?, key: Any?) {
        values[key.toString()] = value
    }
}

/** The buttons after a save: [kind] 17 closes the form, 18 goes back to it, 19 starts another. */
class FormAction(private val form: CaptureFormPanel, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        17 -> form.close()
        18 -> form.showItem(form.chatInfo)
        19 -> {
            form.clearSession()
            form.showItem(form.chatInfo)
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}

/** A save line's text for a joined summary ([kind] 19). */
class LineText(private val kind: Int) : (Any?) -> CharSequence {
    override fun invoke(line: Any?): CharSequence = when (kind) {
        19 -> (line as SaveLine).text
        else -> throw IllegalArgumentException("kind $kind")
    }
}

/** A JSON settings store; [onChanged] runs after a write. */
class JsonPrefs(val store: ConnectionStore, val onChanged: () -> Unit)

/** One line of a save's outcome; [ok] is false for a step that failed. */
class SaveLine(val text: String, val ok: Boolean)

/** A direct save: [saved] when Odoo created the record; [lines] say what happened. */
class SaveOutcome(val saved: Boolean, val lines: List<SaveLine>)

/** What a form for [model] is prepared with: the panel's attachments. */
internal class PreparedForm(val model: ModelInfo, val attachments: AttachController)

// The capture form's members the restored SuspendAction3 bodies call.

internal val CaptureFormPanel.attachments: AttachController get() = appState

/** The pending auto-close after a save. */
val CaptureFormPanel.autoClose: Runnable get() = closeRunnable

val CaptureFormPanel.Views.card: View get() = root

fun CaptureFormPanel.body(): LinearLayout = views.formContainer

fun CaptureFormPanel.setBusy(busy: Boolean) {
    saving = busy
}

fun CaptureFormPanel.showContent(content: View, stack: Boolean) = refreshActions(content, stack)

/** After a successful save the form's capture is forgotten, so the next one starts over. */
fun CaptureFormPanel.afterSave() = clearSession()

internal fun CaptureFormPanel.showPrepared(model: ModelInfo, draft: Any?, prepared: PreparedForm) = showItem(prepared.model)

// The capture service's members the restored bodies call.

internal fun OverlayService.prepare(model: ModelInfo, draft: Any?, attachments: AttachController): PreparedForm =
    PreparedForm(model, attachments)

/** Creates a [model] record from [values] in the signed-in Odoo. */
fun OverlayService.save(model: String, values: Map<String, Any?>): SaveOutcome = try {
    val id = SessionManager.instance.client().call(model, "create", JSONArray().put(JSONObject(values)), JSONObject(), true)
    SaveOutcome(true, listOf(SaveLine("Saved #$id.", true)))
} catch (e: Exception) {
    SaveOutcome(false, listOf(SaveLine(e.message ?: "Odoo did not save it.", false)))
}

fun OverlayService.lineView(line: SaveLine): View = TextView(this).also {
    it.text = line.text
}

/** The fields of [model] as Odoo describes them. */
fun OdooClient.fields(model: String): JSONObject = fieldsGet(model)
