package app.home

import app.action.ContactViews
import app.odoo.sync.ActionResult
import app.odoo.sync.AgendaItem
import app.odoo.sync.OdooCaptureFields
import app.ui.Navigator
import app.ui.RecordPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import overlay.ToolbarCallbacks
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The card actions of a record list (RecordListScreen's agenda cards) on [host]'s Odoo
 * connection. A change that succeeds calls [onChanged], so the list reloads.
 */
class OdooHelper(val host: Navigator, val onChanged: () -> Unit) : ToolbarCallbacks {

    /** "Open in Odoo": the record in the web client. */
    override fun onTab(item: AgendaItem) {
        host.openUrl(host.client.recordUrl(item.recordId, item.companyId, item.recordModel))
    }

    /** "Call": the dialler with the record's phone. */
    override fun onSelect(item: AgendaItem) = withPhone(item) { ContactViews.dialNumber(host.context, it) }

    /** "WhatsApp": the chat with the record's phone. */
    override fun onReset(item: AgendaItem) = withPhone(item) { ContactViews.openWhatsApp(0, host.context, it, "") }

    /** Moves the item to [localDate]; [lambdaDispatcher] gets the ActionResult the card shows. */
    override fun onDate(item: AgendaItem, localDate: LocalDate, lambdaDispatcher: (Any?) -> Any?) {
        host.scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { moveDate(item, localDate) }
                .getOrElse { ActionResult(false, it.message ?: "Odoo could not be reached.") } }
            lambdaDispatcher(result)
            if (result.ok) onChanged()
        }
    }

    /** "Edit": the record's page. */
    override fun onWindow(item: AgendaItem) = openRecord(item)

    /** "Next step": the record's page, with its activities. */
    override fun onClose(item: AgendaItem) = openRecord(item)

    /** "Add note": the record's page, with its notes. */
    override fun onHide(item: AgendaItem) = openRecord(item)

    /** "Mark done" (activities only); [filterSupplier] gets OdooCallback.Fired, or Failed with the reason. */
    override fun onShow(item: AgendaItem, filterSupplier: (Any?) -> Any?) {
        host.scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { markDone(item) }
                .getOrElse { ActionResult(false, it.message ?: "Odoo could not be reached.") } }
            filterSupplier(if (result.ok) app.ui.OdooCallback.Fired else app.ui.OdooCallback.Failed(result.message))
            if (result.ok) onChanged()
        }
    }

    override fun currentDate(): LocalDate = LocalDate.now()

    private fun openRecord(item: AgendaItem) = host.navigateTo(RecordPage(item.recordId, item.companyId, item.recordModel))

    private fun markDone(item: AgendaItem): ActionResult {
        if (item.model != "mail.activity") return ActionResult(false, "Only activities can be marked done here. Open it in Odoo.")
        host.client.call("mail.activity", "action_feedback", JSONArray().put(JSONArray().put(item.id)),
            JSONObject().put("feedback", ""), write = true)
        return ActionResult(true, "Done")
    }

    /** Activities move their due date; tasks keep 9:00 on the new day; others are moved in Odoo. */
    private fun moveDate(item: AgendaItem, day: LocalDate): ActionResult {
        val label = day.format(DateTimeFormatter.ofPattern("d MMM"))
        val value = when (item.model) {
            "mail.activity" -> day.toString()
            "project.task" -> LocalDateTime.of(day, LocalTime.of(9, 0)).atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            else -> return ActionResult(false, "This cannot be moved here. Open it in Odoo.")
        }
        host.client.call(item.model, "write", JSONArray().put(JSONArray().put(item.id))
            .put(JSONObject().put("date_deadline", value)), write = true)
        return ActionResult(true, "Moved to $label")
    }

    /** Runs [use] with the record's first phone number read from Odoo, or says there is none. */
    private fun withPhone(item: AgendaItem, use: (String) -> Any?) {
        host.scope.launch {
            val phone = withContext(Dispatchers.IO) { runCatching { phoneOf(item) }.getOrNull() }
            if (phone.isNullOrBlank()) host.setTitle("No phone number on this record.") else use(phone)
        }
    }

    private fun phoneOf(item: AgendaItem): String? {
        val client = host.client
        val fields = OdooCaptureFields.selectRecord(item.source, client.serverInfo) { OdooCaptureFields.candidateFields(item.source) }
            ?: return null
        if (fields.modelName != item.recordModel) return null
        val keys = listOfNotNull(fields.getKey("phone"), fields.getKey("mobile"))
        if (keys.isEmpty()) return null
        val row = client.read(item.recordModel, listOf(item.recordId), keys).optJSONObject(0) ?: return null
        return keys.map { row.optString(it) }.firstOrNull { it.isNotBlank() && it != "false" }
    }
}
