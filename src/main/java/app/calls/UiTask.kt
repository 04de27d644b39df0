package app.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.widget.ImageView
import android.widget.LinearLayout
import app.assist.state.CaptureIntent
import calendar.sync.BitmapCache
import app.capture.model.AccessResult
import app.capture.model.SessionManager
import app.handover.HandoverViews
import app.handover.OwnerHandover
import app.odoo.sync.CtxRecord
import app.overlay.CallbackLambda
import app.ui3.BottomSheetLayout
import app.ui.CaptureFormPanel
import app.ui.WidgetKit
import app.ui3.AlertBanner
import app.ui3.OverlaySheet
import app.ui3.ThemeColors
import app.ui3.Tone
import app.util.TextLines
import app.runtime.ComponentFactory
import com.synoria.capture.assist.CaptureRoute
import com.synoria.capture.habit.DigestReceiver
import com.synoria.capture.service.OverlayService

/**
 * Each kind reads the four untyped fields with different casts in run(). A constructor call whose
 * argument order doesn't match its kind fails with ClassCastException only when the task runs.
 * Kinds 5, 6, 7 and 9 (the action sheet, the context toolbar and the background-save follow-up)
 * stand in UiTask2.
 */
class UiTask : Runnable {
    val kind: Int
    val payload: Any?
    val container: Any?
    val context: Any?
    val state: Any?

    constructor(record: CtxRecord, section: LinearLayout, context: Context, colors: ThemeColors) {
        kind = 1
        payload = record
        container = section
        this.context = context
        state = colors
    }

    /**
     * This differs from the next constructor only in parameter order. Callers must pass values in
     * the slots their kind expects.
     */
    constructor(container: Any?, context: Context, payload: Any?, state: Any?, kind: Int) {
        this.kind = kind
        this.container = container
        this.context = context
        this.payload = payload
        this.state = state
    }

    constructor(container: Any?, payload: Any?, context: Any?, state: Any?, kind: Int) {
        this.kind = kind
        this.container = container
        this.payload = payload
        this.context = context
        this.state = state
    }

    constructor(link: String?, context: Context, section: LinearLayout, record: CtxRecord) {
        kind = 2
        payload = link
        this.context = context
        container = section
        state = record
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> { // Refill the banner list, one banner per (tone, title) entry.
                val container = this.container as LinearLayout
                val entries = this.payload as List<Pair<Tone, String>>
                val ctx = this.context as Context
                val builder = this.state as WidgetKit
                // Clearing first means running this again replaces the banners instead of adding
                // to them. An empty list leaves the container empty.
                container.removeAllViews()
                for ((tone, title) in entries) {
                    container.addView(AlertBanner(ctx, tone, title, null, null), builder.createLayoutParams(bottom = 6))
                }
            }
            1 -> { // Loads the owner data off the UI thread, then hands the outcome to the main thread.
                val record = this.payload as CtxRecord
                val section = this.container as LinearLayout
                val ctx = this.context as Context
                val colors = this.state as ThemeColors
                // The failure is captured, so the list is always shown and gets either the
                // colleagues or the exception.
                val owners = runCatching {
                    OwnerHandover.loadColleagues(SessionManager.client(), record.companyId)
                }
                HandoverViews.mainHandler.post { HandoverViews.showColleagues(section, owners, ctx, colors, record) }
            }
            2 -> { // Share the record link through the system chooser.
                val link = this.payload as String?
                val ctx = this.context as Context
                val sub = this.container as LinearLayout
                val record = this.state as CtxRecord
                if (link == null) {
                    HandoverViews.showStatus(ctx, sub, "share", "Could not make the link.", false)
                } else {
                    val label = record.kind.label
                    val title = record.title
                    val stage = record.stage
                    val owner = record.assignees.firstOrNull() ?: ""
                    val modelName = label.trim().ifEmpty { "Record" }
                    val name = title.trim().ifEmpty { "(no name)" }
                    // Only the first piece of the split heading goes into the shared text.
                    val heading = TextLines.split("$modelName: $name").first()
                    val ownerName = owner.trim().ifEmpty { null }
                    val ownerText = if (ownerName != null) "Owner $ownerName" else null
                    // Empty parts are dropped, so there is never a dangling " - ". Stage "New"
                    // with no owner gives "New". With owner X it gives "New - Owner X".
                    val meta = listOf(stage.trim(), ownerText ?: "")
                        .filter { it.isNotEmpty() }.joinToString(" - ")
                    val txt = listOf(heading, meta, link.trim())
                        .filter { it.isNotEmpty() }.joinToString("\n")
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, txt)
                    try {
                        // NEW_TASK lets this start from a non-Activity context. If no app can take
                        // the chooser, a status is shown instead.
                        ctx.startActivity(Intent.createChooser(send, "Share link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {
                        HandoverViews.showStatus(ctx, sub, "share", "No app found to share with.", false)
                    }
                }
            }
            3 -> {
                OverlayService.offerAuto(this.container as OverlayService, this.payload as CaptureIntent, this.context as CaptureFormPanel, this.state as CaptureRoute)
            }
            4 -> {
                val svc = this.container as OverlayService
                val ctx = this.context as Context
                val text = this.payload as String
                val access = this.state as AccessResult
                val sheet = OverlaySheet(svc)
                OverlaySheet.attach(sheet) { sheetContext -> CallbackLambda(ctx, text, access, sheet, 2).e(sheetContext) as BottomSheetLayout }
            }
            8 -> {
                DigestReceiver.handleReceive(this.container as Intent, this.context as Context, this.payload as DigestReceiver, this.state as BroadcastReceiver.PendingResult)
            }
            else -> { // Load the bitmap, cache it and set it on the main thread.
                val imageViewFactory = this.container as ComponentFactory
                val key = this.payload as String
                val loader = this.context as () -> Bitmap?
                val target = this.state as ImageView
                // A throwing loader counts as no bitmap. Nulls are not cached but are still posted
                // to the target.
                val bitmap = runCatching { loader() }.getOrNull()
                if (bitmap != null) (imageViewFactory.tertiary as BitmapCache).put(key, bitmap)
                (imageViewFactory.secondary as Handler).post(TaskRunnable(target, key, bitmap, 25))
            }
        }
    }
}
