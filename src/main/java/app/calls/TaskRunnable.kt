/*
 * Dispatches on taskId to one of twenty-five numbered branches or a default, each casting target,
 * extra and payload back to the types that branch expects, so callers must fill the slots in the
 * order their taskId implies. The secondary constructors only reorder their arguments into those
 * slots. Several branches do slow or failing work, catch its failure, and hand the result to
 * another Runnable (this class with another id, RecordRunnable, PostedAction or ResultTask) posted
 * to a UI thread or view. Branches 2 and 3 form such a pair for importing a call recording.
 */
package app.calls

import actions.LastRecord
import actions.MainThread
import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.emoji2.text.DefaultEmojiCompatConfig as EmojiConfigFactory
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback as ChatImporterCallback
import androidx.emoji2.text.metadataLoader
import app.directions.AddressResult
import app.directions.FoundAddress
import app.directions.MissingAddress
import app.bubble.EdgeTabStatus
import app.form.AppSettings
import app.handover.HandoverViews
import app.health2.HealthCheckFragment
import app.media.AttachVault
import app.media.UiHelpers as Units
import app.odoo.sync.ActionResult
import app.overlay.CaptureRequest
import app.ui.CaptureFormPanel
import app.ui.Navigator
import app.ui.SearchPage
import app.util.ChatImporter
import app.util.DesignSettings
import app.util.PendingCallHolder
import app.util.dpToPx
import clients.OdooClients
import com.synoria.capture.assist.TextHelpers
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.actions.ActionSheetActivity
import com.synoria.capture.widget.LazyWidgetProvider
import java.net.URLEncoder
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import jobs.RecordQuery
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import overlay.CaptureDraft
import overlay.ContextToolbarOverlay
import overlay.OverlayLink
import overlay.OverlaySession
import overlay.RecordSectionBuilder
import records.AccountStore
import records.RecordFetcher
import records.RecordInfo
import shared.Backend
import shared.HealthStatus
import shared.NavigatorHolder
import shared.Plan
import sharing.SharedFileOptions
import status.BannerTask
import status.ResultTask
import status.StatusBanner
import support.PendingCaptures
import toolbar.PostedAction
import tools.ContextJob
import tools.SectionLoader
import tools.ToolRegistry

// Runs one of several small UI or background tasks; taskId picks which one
// and target, extra and payload carry what that task needs.
class TaskRunnable(val target: Any?, val extra: Any?, val payload: Any?, val taskId: Int) : Runnable {

    /**
     * Builds task 13; titleRef and plan are swapped into extra and payload, the slots branch 13
     * reads them from.
     */
    constructor(store: PlanStore, plan: Plan, titleRef: Ref.ObjectRef<*>) : this(store, titleRef, plan, 13)

    /**
     * The context moves to target, where the branches that cast target to Context read it, and the
     * group moves to extra.
     */
    constructor(group: ViewGroup, value: Any?, context: Context, taskId: Int) : this(context, group, value, taskId)

    constructor(context: ContextThemeWrapper, windowManager: WindowManager, hint: LinearLayout) :
        this(context, windowManager, hint, 23)

    /**
     * Moves the context to target, the slot that branches such as 0, 1, 5, 14 and 24 cast to
     * Context.
     */
    constructor(value: Any?, context: Context, other: Any?, taskId: Int) : this(context, value, other, taskId)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
       when (taskId) {
      0 -> run {
        val appCtx = target as Context
        val currentCall = extra as Ref.ObjectRef<*>
        val call = payload as InCallModel

            val keyguard = appCtx.getSystemService("keyguard") as KeyguardManager
            // return@run leaves the whole branch, so while the device is locked neither the call
            // card nor the edge tab changes.
            if (keyguard.isKeyguardLocked) return@run // ignore while the lock screen is up
                // A null popup reference throws instead of being skipped, so the popup must be
                // stored in the ref before this task runs.
                val s = currentCall.element as CallPopup?
                    ?: throw UninitializedPropertyAccessException("lateinit property pop has not been initialized")
                val activity = s.backend
                val ctx = s.context
                val callId = call.callId
                // A call the user dismissed is not shown again, and nothing is drawn without the
                // overlay permission; the edge-tab step below still runs in both cases.
                if (callId != s.dismissedId && Settings.canDrawOverlays(ctx)) {
                    var card = s.card as? CallCardView
                    // The card is created and added to the window only when the popup has none;
                    // later runs reuse it and only rebind its data.
                    if (card == null) {
                        val themedCtx = DesignSettings.wrapWithTheme(ctx)
                        card = CallCardView(themedCtx, activity, CallPopupAction(0, s), s::maxBody)
                        s.card = card
                        // The width leaves 12dp on each side but never exceeds 420dp; for example,
                        // a 1080px-wide screen at density 3 gives min(1080 - 72, 1260) = 1008px.
                        val width = minOf(
                            ctx.resources.displayMetrics.widthPixels - ctx.dpToPx(24),
                            ctx.dpToPx(420)
                        )
                        // Uses the system status bar height when that resource exists, and
                        // otherwise assumes 24dp.
                        val resId = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
                        val statusBar = if (resId > 0) ctx.resources.getDimensionPixelSize(resId)
                        else ctx.dpToPx(24)
                        // Not focusable and not touch-modal, so keys and touches outside the card
                        // keep reaching what is below; FLAG_SECURE keeps the card out of
                        // screenshots and screen recordings.
                        val lp = WindowManager.LayoutParams(
                            width,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                                WindowManager.LayoutParams.FLAG_SECURE,
                            PixelFormat.TRANSLUCENT
                        )
                        lp.gravity = (Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                        // With TOP gravity, y is the offset from the top edge, which here is the
                        // status bar plus a 6dp gap.
                        lp.y = statusBar + ctx.dpToPx(6)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            CompatApi.disableForceDark(card)
                        }
                        // If addView fails, the popup forgets the card, so the next run builds and
                        // adds a new one.
                        runCatching { s.windowManager.addView(card, lp) }
                            .onFailure { s.card = null }
                    }
                    s.shownId = callId
                    card.bind(call)
                    // Re-applies the layout so that size changes from the new binding take effect;
                    // any failure is ignored.
                    s.card?.let { runCatching { s.windowManager.updateViewLayout(it, it.layoutParams) } }
                }

            val tab = EdgeTabStatus.current
            // The flag makes this a one-time change, because later runs see hiddenForCall set and
            // skip refresh.
            if (tab != null && !tab.hiddenForCall) {
                tab.hiddenForCall = true
                tab.refresh()
            }
      }

      1 -> run {
        val appCtx = target as Context
        val call = extra as CallRecord
        val matchInfo = payload as LookupResult

            val keyguard = appCtx.getSystemService("keyguard") as KeyguardManager
            // The call screen is launched only when the device is unlocked; on the lock screen
            // this task does nothing.
            if (!keyguard.isKeyguardLocked) CallRoleLauncher.launch(appCtx, CallDetails(call, matchInfo, 4), false)
      }

      2 -> run {
        val app = target as Activity
        val intent = extra as Intent
        val urls = payload as () -> Unit

            // Any failure from reading, checking or preparing is captured in the Result instead of
            // being thrown, so branch 3 can report it.
            val recording = runCatching {
                val imported = ChatImporter.read(app, intent)
                // singleOrNull yields null for zero or several recordings; the check then fails
                // with the first import error, or with a generic message if there is none.
                val audio = imported.recordings.singleOrNull()
                check(audio != null) {
                    imported.errors.firstOrNull() ?: "That file is not a recognized audio recording."
                }
                val bytes = FileHelper.toReadable(audio)
                check(bytes != null) { "That file is not a readable audio recording." }
                PendingCaptures.prepare(
                    TextHelpers.buildRequest("", "", listOf(bytes), SharedFileOptions(), "Phone call recording"),
                    null, null
                )
            }
            // Hands the Result and the callback to branch 3 on the UI thread, where views may be
            // touched.
            app.runOnUiThread(TaskRunnable(app, recording, urls, 3))
      }

      3 -> run {
        val attachKey = target as Activity
        val result = extra as Result<*>
        val strictMode = payload as () -> Unit

            // The activity may have closed while the file was being read, and then no error is
            // shown.
            if (attachKey.isFinishing || attachKey.isDestroyed) return@run
                val req = result.getOrNull() as CaptureRequest?
                if (req == null) {
                    // Shows the message from a failed check in branch 2 when one exists.
                    val reason = result.exceptionOrNull()?.message ?: "Could not read the recording."
                    attachKey.showError(strictMode, reason)
                    return@run
                }
                if (!AttachVault.isAudioAllowed()) {
                    attachKey.showError(strictMode, "Recording audio was turned off. Nothing was imported.")
                    return@run
                }
                AppSettings.init(attachKey)
                // single() holds because branch 2 built the request from exactly one file.
                val rec = req.files.single()
                // validateAttachment returns a user-facing reason when the file is refused, and
                // null when it may be used.
                val reject = AppSettings.validateAttachment(rec.name, rec.mimeType, rec.size, true)
                if (reject != null) {
                    attachKey.showError(strictMode, reject)
                    return@run
                }
                try {
                    // The service is started only if it is not running; the opening task is then
                    // handed to OverlayLink.whenReady instead of being run directly.
                    if (!OverlayLink.isRunning()) {
                        attachKey.startForegroundService(
                            Intent(attachKey, OverlayService::class.java)
                        )
                    }
                    OverlayLink.whenReady(OpenRecordingTask(req, strictMode, attachKey, 0))
                } catch (e: Exception) {
                    // The identity check clears the pending capture only if it is still this
                    // request, so a newer capture stored in the meantime is kept; the lock makes
                    // the compare and the clear one step.
                    synchronized(PendingCaptures) { if (PendingCallHolder.pending === req) PendingCallHolder.pending = null }
                    attachKey.showError(
                        strictMode, "Could not open the recording capture. Choose the file again."
                    )
                }
      }

      4 -> run {
        val service = target as CallLogSource
        val exception = extra as ChatImporterCallback
        val tld = payload as ThreadPoolExecutor

            try {
                // create returns null when no font provider is found, and the exception thrown
                // then reaches the catch below like any other failure.
                val compat = EmojiConfigFactory.create(service.context) ?: throw RuntimeException(
                    "EmojiCompat font provider not available on this device."
                )
                // The font loader runs on this executor.
                compat.setLoadingExecutor(tld)
                compat.metadataLoader.load(androidx.emoji2.text.m_2(exception, tld))
            } catch (t: Throwable) {
                // On failure the callback is told and the executor is shut down.
                exception.onFailed(t)
                tld.shutdown()
            }
      }

      5 -> run {
        val outcome = extra as Result<*>
        val source = target as Context
        val packageName = payload as LinearLayout

            // A failed lookup is shown as an error in the directions status, and nothing is
            // opened.
            val failure = outcome.exceptionOrNull()
            if (failure != null) {
                HandoverViews.showStatus(
                    source, packageName, "directions",
                    "Could not read the address: " + HandoverViews.errorMessage(failure),
                    false
                )
                return@run
            }
            // The cast gets a non-null value here because the failure case has already returned.
            when (val found = outcome.getOrNull() as AddressResult) {
                is MissingAddress -> HandoverViews.showStatus(source, packageName, "directions", found.why, false)
                is FoundAddress -> {
                    val value = found.text
                    // The address text is shown as a success before any maps app is tried, so it
                    // stays visible even if opening fails.
                    HandoverViews.showStatus(source, packageName, "directions", value, true)
                    val lat = found.lat
                    val lon = found.lng
                    // With coordinates, both the pin and the label use them: 48.1, 11.5 and "Main
                    // St 1" give geo:48.1,11.5?q=48.1,11.5(Main+St+1). Without coordinates it
                    // becomes a text search, geo:0,0?q=Main+St+1.
                    val geo = if (lat != null && lon != null) {
                        val q = URLEncoder.encode(value, "UTF-8")
                        "geo:$lat,$lon?q=$lat,$lon($q)"
                    } else {
                        "geo:0,0?q=" + URLEncoder.encode(value, "UTF-8")
                    }
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is required when source is not an Activity
                        // context.
                        source.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(geo))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: ActivityNotFoundException) {
                        // No maps app intent filter. Try the Google Maps URL
                        // as a fallback. If that fails too, tell the user.
                        try {
                            // The web search uses the coordinates when both exist and the address
                            // text otherwise, URL-encoded the same way.
                            val query = if (found.lat != null && found.lng != null) {
                                "${found.lat},${found.lng}"
                            } else {
                                found.text
                            }
                            val encoded = URLEncoder.encode(query, "UTF-8")
                            val mapsUrl = "https://www.google.com/maps/search/?api=1&query=$encoded"
                            source.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (e2: Exception) {
                            HandoverViews.showStatus(
                                source, packageName, "directions",
                                "$value - no maps app or browser found.",
                                false
                            )
                        }
                    } catch (e: SecurityException) {
                        // A SecurityException is not retried in a browser; only the status message
                        // is shown.
                        HandoverViews.showStatus(
                            source, packageName, "directions",
                            "$value - could not open the maps app.",
                            false
                        )
                    }
                }
            }
      }
      // Branches 6 to 8 only unpack the slots and delegate to OverlayService.
      6 -> OverlayService.openPanel(target as OverlaySession, extra as OverlayService, payload as CaptureFormPanel)
      7 -> OverlayService.applyEdit(target as OverlaySession, extra as OverlayService, payload as o5.q_2)
      8 -> OverlayService.runOnce(target as OverlayService, extra as AtomicBoolean, payload as (Any?) -> Unit)
      // Invokes the callback with the bitmap and the string, either of which may be null.
      9 -> run {
              (target as (Bitmap?, String?) -> Any?).invoke(extra as Bitmap?, payload as String?)
      }
      // Scrolls so the child's top sits the margin Units.toPx gives for 12 below the visible top,
      // clamped at 0; for example, a top of 30px with a 36px margin scrolls to 0.
      10 -> run {
              val ctx = target as Context
              (extra as ScrollView).smoothScrollTo(
                  0,
                  maxOf(0, (payload as LinearLayout).top - Units.toPx(ctx, 1, 12f).toInt())
              )
      }
      11 -> run {
              val page = target as SearchPage
              val query = extra as String
              val navigator = payload as Navigator
              page.input.requestFocus()
              // The keyboard is raised only for an empty query; when text is already present, the
              // field just takes focus.
              if (query.isEmpty()) {
                  val manager = navigator.context.getSystemService("input_method") as? InputMethodManager
                  manager?.showSoftInput(page.input, 0)
              }
      }
      12 -> run {
              val panel = target as CaptureFormPanel
              val value = extra as String
              val detail = payload as String?
              // A panel without a window has nothing to reset or fill.
              if (panel.root != null) {
                  // clearSession runs first, and then a new CaptureRequest stamped with the
                  // current time is loaded, with a null detail becoming an empty string.
                  panel.clearSession()
                  val now = System.currentTimeMillis()
                  panel.loadCapture(CaptureRequest(value, null, null, now, detail.orEmpty(), false), null)
              }
      }
      13 -> run {
              val store = target as PlanStore
              val plan = payload as Plan
              val titleRef = extra as Ref.ObjectRef<*>
              // The fields are updated even when the view is detached; only render is skipped
              // then.
              store.loading = false
              store.plan = plan
              store.title = titleRef.element as String?
              if (store.view().isAttachedToWindow) {
                  store.render()
              }
      }
      14 -> run {
              val service = extra as OverlayService
              val ctx = target as Context
              val text = payload as String
              val record = runCatching {
                  // Blocks the running thread for at most 1500 ms; a timeout or any other failure
                  // leaves record null, and RecordRunnable still runs with it.
                  RecordFetcher.submit(RecordQuery(6)).get(1500L, TimeUnit.MILLISECONDS) as RecordInfo?
              }.getOrNull()
              // The result goes to the main-thread handler, where RecordRunnable with id 4 uses
              // it.
              MainThread.handler.post(RecordRunnable(service, ctx, text, record, 4))
      }
      15 -> run {
              val activity = target as ActionSheetActivity
              val frame = extra as FrameLayout
              val themed = payload as ContextThemeWrapper
              val record = LastRecord.get()
              // Without a last record, no UI work is posted.
              if (record != null) {
                  activity.runOnUiThread(RecordRunnable(activity, frame, themed, record, 5))
              }
      }
      16 -> run {
              val fragment = target as HealthCheckFragment
              fragment.status = extra as HealthStatus
              fragment.checks = payload as List<*>
              // loading is cleared before render draws the results; when the fragment is not
              // visible, render is skipped but the fields still hold the results.
              fragment.loading = false
              if (fragment.visible) {
                  fragment.render()
              }
      }
      17 -> run {
              val banner = extra as StatusBanner
              val result = payload as ActionResult
              val ctx = target as Context
              val message = result.message
              val ok = result.ok
              banner.show(message, ok)
              // A success fades out over 250ms, or at once when reduce motion is on, and then
              // BannerTask id 1 runs; a failure uses hideLater instead.
              if (ok) {
                  banner.animate().alpha(0.0f).setDuration(if (DesignSettings.reduceMotion(ctx)) 0L else 250L)
                      .withEndAction(BannerTask(banner, 1)).start()
              } else {
                  banner.hideLater()
              }
      }
      18 -> run {
              val job = target as ContextJob
              val overlay = extra as ContextToolbarOverlay
              val builder = payload as RecordSectionBuilder
              ToolRegistry.ensureLoaded()
              val model = job.model
              val recordId = job.recordId
              val accountIndex = job.accountIndex
              // Errors from the account lookup or from the load stay inside the Result, and
              // posting to overlay.view runs PostedAction id 4 on that view's UI thread.
              val result = runCatching {
                  SectionLoader.load(
                      OdooClients.forAccount(AccountStore.shared.settings(), accountIndex),
                      model,
                      recordId
                  )
              }
              overlay.view.post(PostedAction(builder, 4, result))
      }
      19 -> run {
              val job = target as ContextJob
              val overlay = extra as ContextToolbarOverlay
              val builder = payload as RecordSectionBuilder
              ToolRegistry.ensureLoaded()
              val model = job.model
              // Works like branch 18, but the section comes from Backend.loadSection and goes to
              // PostedAction id 5.
              val result = Backend.loadSection(job.recordId, job.accountIndex, model)
              overlay.view.post(PostedAction(builder, 5, result))
      }
      20 -> run {
              val action = target as o5.a_2
              val overlay = extra as ContextToolbarOverlay
              val callback = payload as (ActionResult) -> Unit
              // Any throwable from the action becomes a failed ActionResult with a fixed message,
              // so the callback always receives a result.
              val outcome = runCatching { action.a() }
                  .getOrElse { ActionResult(false, "Something went wrong. Nothing was changed.") } as ActionResult
              overlay.view.post(ResultTask(callback, outcome, 1))
      }
      21 -> run {
              val action = target as o5.a_2
              val holder = extra as NavigatorHolder
              val callback = payload as (ActionResult) -> Unit
              // Works like branch 20, but the callback runs in the navigator's coroutine scope
              // instead of on the overlay view.
              val outcome = runCatching { action.a() }
                  .getOrElse { ActionResult(false, "Something went wrong. Nothing was changed.") } as ActionResult
              (holder.navigator as Navigator).scope().launch { callback(outcome) }
      }
      22 -> run {
              val ctx = target as Context
              val frame = extra as FrameLayout
              val view = payload as LinearLayout
              // With reduce motion on, the view is removed at once; otherwise it fades for 150ms
              // and PostedAction id 9 removes it from frame when the fade ends.
              if (DesignSettings.reduceMotion(ctx)) {
                  frame.removeView(view)
              } else {
                  view.animate().alpha(0.0f).setDuration(150L).withEndAction(PostedAction(frame, 9, view)).start()
              }
      }
      23 -> run {
              val ctx = target as ContextThemeWrapper
              val windowManager = extra as WindowManager
              val hint = payload as LinearLayout
              // runCatching swallows failures such as removing a hint that is no longer attached
              // to the window.
              runCatching {
                  if (DesignSettings.reduceMotion(ctx)) {
                      windowManager.removeView(hint)
                  } else {
                      hint.animate().alpha(0.0f).setDuration(160L)
                          .withEndAction(PostedAction(windowManager, hint)).start()
                  }
              }
      }
      24 -> LazyWidgetProvider.handleUpdate(
              extra as String,
              target as Context,
              payload as BroadcastReceiver.PendingResult
          )
      else -> run {
              val image = target as ImageView
              val key = extra as String?
              val bitmap = payload as Bitmap?
              // only the request the view still waits for may set its image
              if (image.tag == key) {
                  // A null bitmap clears the image instead of leaving a previous one showing.
                  if (bitmap != null) {
                      image.setImageBitmap(bitmap)
                  } else {
                      image.setImageDrawable(null)
                  }
              }
      }
    }
    }
}
