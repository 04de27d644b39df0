package app.ui

import app.capture.model.ActionType
import app.ui.ContactPayload as OptionsBlock
import app.action.ReplyScreen
import app.capture.model.CapturePlan
import app.capture.model.IdNameRecord
import app.capture.model.SaveSteps
import app.capture.model.SessionManager
import app.capture.model.TargetRef
import app.dispatch.AppServices
import app.dispatch2.SaveResult
import app.odoo.sync.ContextManager
import app.rules.FormLearner
import app.rules.Learned
import app.rules.TemplateContext
import app.ui3.BottomSheetLayout
import app.util.SharedState
import com.synoria.capture.assist.TextHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Translates the capture form into an [OptionsBlock].
 */
class ContactDataBuilder(private val panel: CaptureFormPanel) {

    /** Builds the block from the form's current state. */
    fun toPayload(): OptionsBlock {
        val p = panel
        val h = p.accountRef?.headers ?: emptyMap()
        // The header key depends on the record type. A blank or missing value falls back to the
        // on-screen contact name.
        val contactName = when (p.chatInfo.id) {
            "lead" -> firstNonBlank(h, "contact_name")
            "contact" -> firstNonBlank(h, "name")
            else -> firstNonBlank(h, "partner_name")
        }.ifEmpty { p.contact.name }
        // A lead's company comes from partner_name, else from the screen.
        val company = if (p.chatInfo.id == "lead") {
            // Kinds other than lead always get an empty company.
            firstNonBlank(h, "partner_name")
        } else {
            ""
        }.ifEmpty { if (p.chatInfo.id == "lead") p.contact.company else "" }
        // hasCompany is true only for editable CREATE actions. Phone and email keys are tried in
        // order, and the first non-blank value wins over the screen's value.
        return OptionsBlock(
            actionKey = p.chatInfo.id,
            hasCompany = p.chatInfo.kind == ActionType.CREATE && p.chatInfo.editable,
            notes = p.getInputField().text.toString(),
            partnerName = contactName,
            phone = firstNonBlank(h, "phone", "partner_phone", "mobile")
                .ifEmpty { p.contact.firstPhone() },
            email = firstNonBlank(h, "email_from", "email", "partner_email")
                .ifEmpty { p.contact.firstEmail() },
            company = company,
            recordTitle = p.resolveTitle(),
            sourceApp = p.capture?.source.orEmpty(),
            originalRepository = p.accountRef?.getRepository(),
            sourceScreenAvailable = p.accountRef != null,
        )
    }

    /** The first of [keys] whose value is a string that is not empty once trimmed, else "". */
    fun firstNonBlank(map: Map<String, Any?>, vararg keys: String): String =
        keys.firstNotNullOfOrNull { k -> (map[k] as? String)?.trim()?.takeIf { it.isNotEmpty() } }.orEmpty()

    /** Shows a message on the form. */
    fun showError(msg: String) = panel.showNotice("message", msg)

    /** The panel's title line. */
    fun setTitle(text: String) = panel.setTitle(text)

    /** The capture panel itself (collapse / bring back). */
    val page: CaptureFormPanel get() = panel

    /** The same panel, as the match controller reads it. */
    val owner: CaptureFormPanel get() = panel

    /** The panel under the name the capture controller's host reads it by (bridge.service). */
    val service: CaptureFormPanel get() = panel

    // ---- The activity panel's host (app.action.ActivityPanel) ----

    /** The capture panel the activity panel sits in (its context, scope and options). */
    val screen: CaptureFormPanel get() = panel

    /** The panel's capture controller, which the activity panel refreshes (DispatchRunnable 4). */
    internal val controller: app.assist.state.CaptureController get() = panel.engine.controller

    /** "Save and next": saves the form, then folds the panel away so the next screen can be added from the side rail. */
    fun saveAndNext() {
        panel.saveEntry()
        panel.collapse()
    }

    /** The panel's action sheet (built once, on first use). */
    fun createActionSheet(): BottomSheetLayout = BottomSheetLayout(panel.context, "Actions")

    /** "Add screen": the next screen captured goes to the saved record [result]. */
    fun addToScreen(result: SaveResult) {
        SharedState.session = TargetRef(result.model,
            IdNameRecord(result.id, result.title.ifBlank { TextHelpers.concatIntAndString(result.id, "#") }))
        SharedState.lastSyncTime = System.currentTimeMillis()
        setTitle("Scroll the chat, then use the side rail to add it here")
        page.collapse()
    }

    /** "Template": the reply templates for the contact of [data] (the saved [result] is its record). */
    fun showTemplates(data: OptionsBlock, result: SaveResult) =
        panel.navigateTo(ReplyScreen(TemplateContext(data.scope, data.followUpView, null, ""), data.context, data.service))

    /** After a record was created from a capture: the context panel's records are read again. */
    fun onRecordCaptured() = ContextManager.refresh()

    /** Offers to undo the creation of [todo] for a moment: Undo deletes the new record again. */
    fun rememberUndoable(plan: CapturePlan, decisions: SaveSteps, createdAt: Long, todo: SaveResult) {
        panel.showNotice("undo", "Created " + todo.title.ifBlank { "the record" }, 0, "Undo" to {
            panel.scope.launch(Dispatchers.IO) {
                runCatching {
                    SessionManager.client().call(todo.model, "unlink", JSONArray().put(JSONArray().put(todo.id)), write = true)
                }.onFailure { e ->
                    withContext(Dispatchers.Main) {
                        showError("Could not undo: the record was kept. " + (e.message ?: ""))
                    }
                }
            }
        })
    }

    /** The values chosen last time for this record type, as a notice. */
    fun showLearnedHistory() {
        val last = AppServices.connectionStore().getLastChoices(AppServices.accountKey(), toPayload().lastSummary)
        panel.showNotice("learned", last.entries.joinToString("\n") { (field, value) -> "$field: ${value.joinedNames}" }
            .ifEmpty { "Nothing learned yet." })
    }

    /** Puts the offered value [l] into the form (replacing the field's value). */
    fun useSuggestion(l: Learned) {
        toPayload().savedValues?.let { FormLearner.applyLearned(it, l) }
    }

    /** Fills the field of [l] with its learned value. */
    fun fillSuggestion(l: Learned) = useSuggestion(l)

    /** Adds the learned records of [l] to the field's current list, keeping what is there. */
    fun includeSuggestion(l: Learned) {
        val form = toPayload().savedValues ?: return
        val current = (form.getObject(l.field) as? List<*>).orEmpty().filterIsInstance<IdNameRecord>()
        val added = l.value.ids.indices.map { IdNameRecord(l.value.ids[it], l.value.names[it]) }
            .filter { a -> current.none { it.recordId == a.recordId } }
        form.putObject(current + added, l.field)
    }
}
