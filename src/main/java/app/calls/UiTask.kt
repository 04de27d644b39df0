/*
 * A single Runnable whose kind number picks one job, using four untyped slots (container, payload,
 * context and state) that run casts differently for each kind. The jobs refill alert banners, load
 * owners and post a ShareTask, share a record link, open overlay sheets, change a record stage or
 * write an outcome, hand a digest broadcast on, follow up a background save, and load a cached
 * bitmap. Kinds 1, 6, 7 and the default capture failures with runCatching and post a follow-up
 * task to a Handler. Callers must fill each slot with exactly the type the chosen kind casts to,
 * or run throws ClassCastException.
 */
package app.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.action.ActivityPanel
import app.action.SnapshotState
import app.assist.state.CaptureIntent
import calendar.sync.BitmapCache
import app.capture.model.AccessResult
import app.capture.model.SessionManager
import app.capture.model.CapturePlan
import app.capture.model.SaveSteps
import app.capture.model.StepStatus
import app.dispatch.OdooHelper2
import app.handover.HandoverViews
import app.handover.OwnerHandover
import app.odoo.model.OutcomeKind
import app.odoo.sync.ActionResult
import app.odoo.sync.ContextManager
import app.odoo.sync.CtxRecord
import app.odoo.sync.StageOption
import app.overlay.CallbackLambda
import app.overlay.ChangeCallback
import overlay.ContextToolbarOverlay
import app.overlay.OutcomeCallback
import app.tasks2.ActionRunnable
import app.ui3.BottomSheetLayout
import app.ui.CaptureFormPanel
import app.ui.WidgetKit
import app.ui3.AlertBanner
import app.ui3.OverlaySheet
import app.ui3.ThemeColors
import app.ui3.Tone
import app.util.OutcomeWriter
import app.util.TextLines
import app.runtime.ComponentFactory
import com.synoria.capture.assist.CaptureRoute
import com.synoria.capture.habit.DigestReceiver
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.actions.ActionSheetActivity

class UiTask : Runnable {
    /**
     * Selects the branch in run. Values 0 to 9 have their own branch, and any other value takes
     * the bitmap branch.
     */
    val kind: Int
    val payload: Any?
    val container: Any?
    val context: Any?
    val state: Any?

    constructor(record: CtxRecord, section: LinearLayout, context: Context, colors: ThemeColors) {
        // This constructor always builds kind 1, the owner-loading job, placing record, section
        // and colors in payload, container and state.
        kind = 1
        payload = record
        container = section
        this.context = context
        state = colors
    }

    /**
     * Generic constructor for kinds whose context slot is a Context; the caller supplies the kind.
     */
    constructor(container: Any?, context: Context, payload: Any?, state: Any?, kind: Int) {
        this.kind = kind
        this.container = container
        this.context = context
        this.payload = payload
        this.state = state
    }

    /**
     * Same as the previous one, but context is Any?, for kinds whose context slot holds something
     * else, such as a CapturePlan or a loader lambda.
     */
    constructor(container: Any?, payload: Any?, context: Any?, state: Any?, kind: Int) {
        this.kind = kind
        this.container = container
        this.payload = payload
        this.context = context
        this.state = state
    }

    constructor(link: String?, context: Context, section: LinearLayout, record: CtxRecord) {
        // Always kind 2: the link is the payload, and the record is kept in state to build the
        // share text.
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
                // Views are removed first, so an empty list clears every banner.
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
                // The failure is captured, so ShareTask 2 is always posted and gets either the
                // owners or the exception.
                val owners = runCatching {
                    OwnerHandover.loadColleagues(SessionManager.client(), record.companyId)
                }
                HandoverViews.mainHandler.post(ShareTask(section, owners, ctx, colors, record, 2))
            }
            2 -> { // Share the record link through the system chooser.
                val link = this.payload as String?
                val ctx = this.context as Context
                val sub = this.container as LinearLayout
                val record = this.state as CtxRecord
                // A null link shows a status message and starts nothing.
                if (link == null) {
                    HandoverViews.showStatus(ctx, sub, "share", "Could not make the link.", false)
                } else {
                    val label = record.kind.label
                    val title = record.title
                    val stage = record.stage
                    // Only the first assignee is named; with none, the owner part is left out.
                    val owner = record.assignees.firstOrNull() ?: ""
                    val modelName = label.trim().ifEmpty { "Record" }
                    val name = title.trim().ifEmpty { "(no name)" }
                    // Only the first piece returned by TextLines.split is kept as the heading, and
                    // blank label or title fall back to "Record" and "(no name)".
                    val heading = TextLines.split("$modelName: $name").first()
                    val ownerName = owner.trim().ifEmpty { null }
                    val ownerText = if (ownerName != null) "Owner $ownerName" else null
                    // Empty parts are dropped. For example, stage "New" with no owner gives meta
                    // "New", while a blank stage and no owner remove the meta line, leaving the
                    // heading and the link.
                    val meta = listOf(stage.trim(), ownerText ?: "")
                        .filter { it.isNotEmpty() }.joinToString(" - ")
                    val txt = listOf(heading, meta, link.trim())
                        .filter { it.isNotEmpty() }.joinToString("\n")
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, txt)
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a non-Activity
                        // context. Any exception while starting it shows a status message instead.
                        ctx.startActivity(Intent.createChooser(send, "Share link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {
                        HandoverViews.showStatus(ctx, sub, "share", "No app found to share with.", false)
                    }
                }
            }
            3 -> {
                // Delegates entirely to OverlayService.offerAuto, with the four slots cast in
                // order.
                OverlayService.offerAuto(this.container as OverlayService, this.payload as CaptureIntent, this.context as CaptureFormPanel, this.state as CaptureRoute)
            }
            4 -> {
                val svc = this.container as OverlayService
                val ctx = this.context as Context
                val text = this.payload as String
                val access = this.state as AccessResult
                val sheet = OverlaySheet(svc)
                // The sheet's content is built by attach's callback from the sheet's own context,
                // using CallbackLambda mode 2 and casting the result to BottomSheetLayout.
                OverlaySheet.attach(sheet) { sheetContext -> CallbackLambda(ctx, text, access, sheet, 2).e(sheetContext) as BottomSheetLayout }
            }
            5 -> { // Drop the loading overlay once, then open the sheet if the activity is still alive.
                val a = this.container as ActionSheetActivity
                val b = this.payload as FrameLayout
                val c = this.context as ContextThemeWrapper
                val step = this.state as AccessResult?
                // A finishing or destroyed activity gets neither the overlay removal nor the new sheet.
                if (!a.isFinishing && !a.isDestroyed) {
                    val overlay = a.sheet
                    if (overlay != null) {
                        val host = overlay.host
                        if (!overlay.removed) {
                            // The removed flag is set before the views go, so a later run skips
                            // both removeView calls.
                            overlay.removed = true
                            host.removeView(overlay.backdrop)
                            host.removeView(overlay.panel)
                        }
                    }
                    a.showSheet(b, c, step)
                }
            }
            6 -> {
                val c = this.container as ContextToolbarOverlay
                val p = this.payload as CtxRecord
                val g = this.context as StageOption
                val t = this.state as ChangeCallback
                // ensureSession runs before the stage change, and an exception from either becomes
                // a failed ActionResult, so the callback always receives a result.
                val attempt = runCatching {
                    ContextManager.ensureSession()
                    OdooHelper2.changeStage(p.model, p.id, p.companyId, g)
                }
                val i = attempt.getOrElse { ActionResult(false, "Something went wrong. Nothing was changed.") }
                // The result reaches the callback through ActionRunnable mode 6 on the overlay's
                // handler.
                c.handler.post(ActionRunnable(t, 6, i))
            }
            7 -> {
                val outcomeKind = this.container as OutcomeKind
                val p = this.payload as CtxRecord
                val overlay = this.context as ContextToolbarOverlay
                val callback = this.state as OutcomeCallback
                val id = p.id
                val written = runCatching {
                    ContextManager.ensureSession()
                    OutcomeWriter.write(SessionManager.client(), outcomeKind)
                }
                // Unlike kind 6, the raw Result is posted through ActionRunnable mode 3, so on
                // failure the callback receives the exception itself.
                overlay.handler.post(ActionRunnable(callback, 3, written))
            }
            8 -> {
                // Delegates the broadcast to DigestReceiver.handleReceive along with its pending
                // result.
                DigestReceiver.handleReceive(this.container as Intent, this.context as Context, this.payload as DigestReceiver, this.state as BroadcastReceiver.PendingResult)
            }
            9 -> { // Follow-up after a background save; only a finished save counts, failures are only logged.
                val panel = this.container as ActivityPanel
                val d = this.payload as SaveSteps
                val plan = this.context as CapturePlan
                val s = this.state as SnapshotState
                val saved = runCatching {
                    // return inside the inline runCatching leaves run itself. An unsaved
                    // SaveSteps, or a last step that is not DONE, ends the task with nothing
                    // logged.
                    if (!d.isSaved()) return
                    if (d.lastStep()?.outcome?.status != StepStatus.DONE) return
                    panel.saveActivity(plan, d, s.before, s.after)
                }
                val failure = saved.exceptionOrNull()
                if (failure != null) {
                    // Only the exception's simple class name is logged, not its message.
                    Log.w("OQCLazy", "afterBackgroundSave failed: " + failure.javaClass.simpleName)
                }
            }
            else -> { // Load the bitmap, cache it and set it on the main thread.
                val imageViewFactory = this.container as ComponentFactory
                val key = this.payload as String
                val loader = this.context as () -> Bitmap?
                val target = this.state as ImageView
                // A throwing loader counts as no bitmap. Only a non-null bitmap is cached, but
                // TaskRunnable mode 25 is posted either way, carrying null when loading failed.
                val bitmap = runCatching { loader() }.getOrNull()
                if (bitmap != null) (imageViewFactory.tertiary as BitmapCache).put(key, bitmap)
                (imageViewFactory.secondary as Handler).post(TaskRunnable(target, key, bitmap, 25))
            }
        }
    }
}
