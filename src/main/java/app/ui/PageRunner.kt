package app.ui

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.activity2.ActionKind
import app.activity2.TodayItem
import app.activity3.ActivityRepository
import app.capture.model.OdooErrors
import app.form.AppSettings
import app.ui3.Tone
import app.ui3.ToneBanner
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What a page's rows and buttons act through: its navigator and [payload] (the Today list: the
 * page's refresh action; the record types page: a message line below the import form).
 */
class PageRunner(val host: Navigator, val payload: Any?) : ItemActionHandler {

    constructor(host: Navigator, kit: WidgetKit) : this(host, kit.createFootnote("", kit.colors.mutedText) as Any?)

    /**
     * Applies [change] to the stored settings; the message line ([payload]) then shows [message], or
     * why the change was refused. Returns whether it was stored.
     */
    fun save(message: String, change: (Any?) -> Any?): Boolean {
        val (saved, problems) = AppSettings.updateSettings(change)
        (payload as? TextView)?.text = if (saved) message else problems.joinToString("\n")
        return saved
    }

    /** [save] as the settings toggles call it (SettingChangeAction): a null [message] clears the message line on success. */
    fun applyValidation(message: String?, change: (Any?) -> Any?): Boolean = save(message ?: "", change)

    /**
     * A Today row's action: call or message the item's phone, open its record, or mark its
     * activity done / move its deadline in Odoo; after a change the row goes and the page's
     * refresh ([payload]) runs.
     */
    override fun performAction(item: TodayItem, kind: ActionKind, row: LinearLayout) {
        val ctx = host.getContext()
        when (kind) {
            ActionKind.CALL -> try {
                ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.phone)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                host.setTitle("The phone app could not be opened.")
            }
            ActionKind.SMS -> ActionTask(ctx, item.phone, host, 14)()
            ActionKind.OPEN -> host.navigateTo(RecordPage(item.resId, 0, item.model))
            ActionKind.DONE -> change(row, "Marked done.") { it.actionFeedback(item.activityId) }
            ActionKind.SNOOZE -> change(row, "Moved to tomorrow.") { it.setDeadline(item.activityId, LocalDate.now().plusDays(1)) }
            ActionKind.RESCHEDULE -> {
                val from = item.due ?: LocalDate.now()
                DatePickerDialog(ctx, { _, y, m, d ->
                    change(row, "Moved.") { it.setDeadline(item.activityId, LocalDate.of(y, m + 1, d)) }
                }, from.year, from.monthValue - 1, from.dayOfMonth).show()
            }
        }
    }

    /** The page's refresh action ([payload]) for the Today list. */
    val onChanged: Any? get() = payload

    /** Shows [text] in a [tone] banner at the top of [container], in place of an earlier one; [action] is its labelled button. */
    fun showBanner(container: LinearLayout, text: String, tone: Tone, action: Pair<String, () -> Any?>?) {
        (container.getChildAt(0) as? ToneBanner)?.let { container.removeView(it) }
        container.addView(ToneBanner(container.context, tone, text, null, action?.first, action?.second), 0)
    }

    /** [performAction] under the name ActionTask 19 (a Today row's own action) calls. */
    fun renderItem(item: TodayItem, kind: ActionKind, row: LinearLayout) = performAction(item, kind, row)

    /** Runs [write] on the activity off the main thread; on success hides [row] and refreshes. */
    private fun change(row: LinearLayout, done: String, write: (ActivityRepository) -> Any?) {
        host.getScope().launch {
            val result = withContext(Dispatchers.IO) { runCatching { write(ActivityRepository(host.getClient())) } }
            result.exceptionOrNull()?.let { host.showMessage(OdooErrors.describeText(it)); return@launch }
            row.visibility = View.GONE
            host.showMessage(done)
            (payload as? Function0<*>)?.invoke()
        }
    }
}
