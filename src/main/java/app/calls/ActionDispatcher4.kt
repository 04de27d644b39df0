package app.calls

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.EditText
import app.activity3.ActivityRepository
import app.activity.ActivityUpdate
import app.bubble.BubbleOptions
import app.capture.ClientPool
import app.core.Carrier
import app.capture.model.ApiException
import app.capture.model.OdooClient
import outbox.DraftUtils
import outbox.ErrorClassifier
import outbox.ErrorKind
import app.odoo.sync.ActionResult
import app.odoo.sync.ActivityRow
import app.overlay2.OverlayUtils
import app.overlay.PopupView
import app.form.AppSettings
import app.filter.CardId
import app.summary.CardResult
import app.summary.CardStatus
import app.filter.OdooSummaryBuilder
import app.ui.ActivityEditor
import app.ui.ActivityFormHolder
import app.ui.AssistSettingsPage
import app.ui.Navigator
import com.synoria.capture.service.OverlayService
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Runs one of several small actions, picked by [kind], on [target] and [argument].
// ActionDispatcher's kinds 3, 5, 6, 9, 18, 19, 20, 25, 27 (no caller builds them), moved here unchanged. They stay
// out of it: the classes and members they read (ActivityUpdate, BubbleTimes, CalendarSetupScreen, NoteModel, ChatLine,
// PopupView, RepositoryWrapper, PhoneLookup, Carrier, CardResult ...) exist nowhere yet.
class ActionDispatcher4(
    val target: Any?,
    val kind: Int,
    val argument: Any,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Each branch casts target and argument to the types it expects, and a mismatch throws
        // ClassCastException. Most branches return Unit, and the rest return a value the caller
        // uses.
        when (kind) {
            20 -> { val editor = target as ActivityEditor; val open = argument as ActivityUpdate
                editor.load(open); return Unit }
            9 -> {
                val file = target as NoteModel; val host = argument as ChatLine
                val state = file.state
                val current = state.filters
                val chosen = current.manualHost
                // Choosing the host that is already selected (same record id) clears the manual
                // host. Any other choice replaces it.
                state.filters = current.copy(manualHost = if (chosen != null && chosen.record.id == host.record.id) null else host)
                file.refresh()
                return Unit
            }
            25 -> { val page = target as AssistSettingsPage; val preview = argument as PopupView; OverlayUtils.showPreview(page.context, preview); return Unit }
            27 -> { val page = target as AssistSettingsPage; val options = argument as BubbleOptions; val presets = BubbleOptions.presets
                // Steps to the next preset and wraps around. With 3 presets and the current one at
                // index 2, (2 + 1) mod 3 = 0 gives the first one. If the current value is not a
                // preset, indexOf gives -1 and the result is also index 0.
                val next = presets[(presets.indexOf(options.current) + 1).mod(presets.size)].toInt()
                page.applyChange(RepositoryWrapper(next, 5)); return Unit }
            3 -> {
                val sheet = target as ChatItem; val anchor = argument as Long2Holder
                for (delay in sheet.retryDelays) {
                    sheet.sleeper.sleep(delay)
                    // Stops as soon as the token changes, so a newer lookup replaces this one
                    // instead of both posting a result.
                    if (sheet.token != anchor.token) return Unit
                    // A failure in this attempt becomes null and the loop moves on to the next
                    // delay. It does not end the retries.
                    val call = runCatching {
                        val matcher = sheet.matcher
                        // The known ids are copied under the lock so matching runs on a stable
                        // snapshot while other threads keep adding ids.
                        val linked = synchronized(sheet.lock) { sheet.knownIds.toSet() }
                        val listener = matcher.payload as LayoutListener
                        // The search window starts 3_000 before the anchor timestamp, looks at up
                        // to 25 recent calls, and has no upper bound.
                        val from = anchor.timestamp - 3_000
                        Carrier.pickClosestCall(listener.recentCalls(from, 25), anchor, from, Long.MAX_VALUE, linked)
                    }.getOrNull()
                    // A call without a number is treated like no match, and the next delay is
                    // tried.
                    if (call != null && call.hasNumber()) {
                        sheet.result.post(call.number.trim()); return Unit
                    }
                }
                return Unit
            }
            5 -> {
                val sheet = target as RecordType; val fields = argument as CaptureController
                // This throws if no flag set exists for this type.
                val strip = fields.flagSets.first { it.type == sheet }
                // When the model's fields cannot be read, the result is an empty list rather than
                // an error.
                val supported = fields.availableFields(sheet.model) ?: return Pair(sheet, emptyList<JSONObject>())
                val wanted = strip.fields.filter { supported.contains(it) }
                if (wanted.isEmpty()) return Pair(sheet, emptyList<JSONObject>())
                val domain = JSONArray()
                if (sheet == RecordType.LEAD && supported.contains("probability")) domain.put(DraftUtils.term("probability", "<", 100))
                if (sheet == RecordType.LEAD && supported.contains("active")) domain.put(DraftUtils.term("active", "=", true))
                // Odoo domains use prefix notation, so n-1 "|" operators before n terms OR all the
                // wanted fields together, while the lead terms placed before them are ANDed
                // implicitly. With wanted = [email, phone] the tail is ["|", email != false, phone
                // != false], so a record matches when either field is set.
                repeat(wanted.size - 1) { domain.put("|") }
                wanted.forEach { domain.put(DraftUtils.term(it, "!=", false)) }
                // id is the tie-break when two rows share a write_date.
                val order = if (supported.contains("write_date")) "write_date desc, id desc" else null
                val found = fields.guarded(SimSupport.modelLabel(sheet.model), DraftPlanner(fields, sheet, domain, strip, order, supported)) as JSONArray?
                val list = found?.let { array -> (0 until array.length()).map { array.getJSONObject(it) to wanted } } ?: emptyList()
                return Pair(sheet, list)
            }
            6 -> { val screen = target as CaptureController; val number = argument as String
                return (screen.lookup as PhoneLookup).find(number) }
            18 -> { val state = target as Carrier; val action = argument as ActivityRow
                val pool = state.payload as ClientPool
                val repository = ActivityRepository(pool.clientFor(action.accountId) as OdooClient)
                // Only mail.activity and project.task can be completed here. Other models get a
                // failed result and make no server call.
                val outcome = when (action.model) { "mail.activity" -> { repository.markDone(action.recordId); ActionResult(true, "Marked done") }; "project.task" -> { repository.completeTask(action.recordId); ActionResult(true, "Task done") }; else -> ActionResult(false, "This cannot be marked done here. Open it in Odoo.") }
                return outcome }
            19 -> { val builder = target as OdooSummaryBuilder; val id = argument as CardId
                val clock = builder.clock
                return try {
                    when (id) { CardId.LEADS -> builder.leads(); CardId.DEALS -> builder.deals(); CardId.CONTACTS -> builder.contacts(); CardId.ACTIVITIES -> builder.activities(); CardId.SALE_ORDERS -> builder.saleOrders(); CardId.INVOICES -> builder.invoices(); CardId.TICKETS -> builder.tickets(); CardId.PURCHASE_ORDERS -> builder.purchaseOrders(); CardId.VENDOR_BILLS -> builder.vendorBills() }
                } catch (th: ApiException) {
                    // This uses the same order as the user lookup: retryable, then "LOCKED", then
                    // the classifier. Only NO_ACCESS gets its own card. Every other API error
                    // becomes an error card, and a blank message is replaced by the "could not be
                    // reached" text.
                    val kind = when { th.retryable -> ErrorKind.RETRY_LATER; th.code == "LOCKED" -> ErrorKind.NEEDS_LOGIN; else -> ErrorClassifier.classifyCode(th.code) }
                    when (kind) {
                        ErrorKind.NO_ACCESS -> builder.noAccess(id, "You do not have access to this in Odoo.")
                        else -> {
                            val message = th.message ?: ""
                            CardResult(id, CardStatus.ERROR, message = if (message.isBlank()) "Odoo could not be reached." else message, updatedAt = clock())
                        }
                    }
                } catch (e: IOException) {
                    // Network failures never reach the classifier and always produce the generic
                    // error card.
                    CardResult(id, CardStatus.ERROR, message = "Odoo could not be reached.", updatedAt = clock())
                } }
        }
        // Any kind not handled above falls through to here, where it toggles an email in the
        // selection.
        val field = target as ActivityFormHolder
        val who = argument as String
        val selector = field.controller
        val selected = selector.selectedEmails as LinkedHashSet<String>
        // add returns false when the email is already present, so a second tap removes it. The set
        // keeps the tap order.
        if (!selected.add(who)) selected.remove(who)
        field.refresh()
    }
}
