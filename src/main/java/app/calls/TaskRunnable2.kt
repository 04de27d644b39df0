package app.calls

import actions.LastRecord
import actions.MainThread
import com.synoria.capture.ui.actions.ActionSheetActivity
import jobs.RecordQuery
import odoo.OdooClients
import records.AccountStore
import records.RecordFetcher
import records.RecordInfo
import shared.Backend
import app.util.ChatImporter
import sharing.SharedFileOptions
import com.synoria.capture.assist.TextHelpers
import overlay.RecordSectionBuilder
import support.ChatImporterCallback
import support.EmojiConfigFactory
import support.PendingCaptures
import tools.ContextJob
import tools.SectionLoader
import tools.ToolRegistry
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.form.AppSettings
import com.synoria.capture.service.OverlayService
import app.media.AttachVault
import app.health2.HealthCheckFragment
import kotlinx.coroutines.launch
import overlay.CaptureDraft
import overlay.OverlayLink
import overlay.OverlaySession
import app.ui.CaptureFormPanel
import app.ui.Navigator
import shared.HealthStatus
import shared.NavigatorHolder
import shared.Plan
import app.overlay.CaptureRequest
import status.BannerTask
import overlay.ContextToolbarOverlay
import status.ResultTask
import status.StatusBanner
import app.util.DesignSettings
import app.util.PendingCallHolder
import toolbar.PostedAction
import app.odoo.sync.ActionResult
import kotlin.jvm.internal.Ref

/**
 * The tasks of [TaskRunnable] that no caller posts, moved here unchanged so TaskRunnable compiles
 * without the names they read.
 */
class TaskRunnable2(val target: Any?, val extra: Any?, val payload: Any?, val taskId: Int) : Runnable {

    /**
     * Argument order is swapped on purpose: task 13 reads the title reference from extra and the
     * plan from payload.
     */
    constructor(store: PlanStore, plan: Plan, titleRef: Ref.ObjectRef<*>) : this(store, titleRef, plan, 13)

    constructor(context: ContextThemeWrapper, windowManager: WindowManager, hint: LinearLayout) :
        this(context, windowManager, hint, 23)


    @Suppress("UNCHECKED_CAST")
    override fun run() {
       when (taskId) {
      2 -> run {
        val app = target as Activity
        val intent = extra as Intent
        val urls = payload as () -> Unit

            // Every failure is captured in the Result, so task 3 can show its message on the UI
            // thread. Zero or several recordings fail with the importer's first error or a generic
            // one.
            val recording = runCatching {
                val imported = ChatImporter.read(app, intent)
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
            app.runOnUiThread(TaskRunnable2(app, recording, urls, 3))
      }

      4 -> run {
        val service = target as ConfigSource
        val exception = extra as ChatImporterCallback
        val tld = payload as ThreadPoolExecutor

            try {
                val compat = EmojiConfigFactory.create(service.context) ?: throw RuntimeException(
                    "EmojiCompat font provider not available on this device."
                )
                val e = compat.a as androidx.emoji2.text.q_2
                // The executor is set while holding the same lock object the emoji loader uses.
                synchronized(e.d) { e.f = tld }
                compat.a.a(androidx.emoji2.text.m_2(exception, tld))
            } catch (t: Throwable) {
                // On any failure the callback is told and the executor is shut down here.
                exception.onFailed(t)
                tld.shutdown()
            }
      }

      14 -> run {
              val service = extra as OverlayService
              val ctx = target as Context
              val text = payload as String
              val record = runCatching {
                  // Waits at most 1.5 s. A timeout or failure gives a null record, and the record
                  // task is still posted.
                  RecordFetcher.submit(RecordQuery(6)).get(1500L, TimeUnit.MILLISECONDS) as RecordInfo?
              }.getOrNull()
              MainThread.handler.post(RecordRunnable(service, ctx, text, record, 4))
      }
      15 -> run {
              val activity = target as ActionSheetActivity
              val frame = extra as FrameLayout
              val themed = payload as ContextThemeWrapper
              val record = LastRecord.get()
              // Nothing is posted when there is no last record.
              if (record != null) {
                  activity.runOnUiThread(RecordRunnable(activity, frame, themed, record, 5))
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
              // Load failures travel inside the Result to the posted action on the overlay view's
              // thread.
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
              val result = Backend.loadSection(job.recordId, job.accountIndex, model)
              overlay.view.post(PostedAction(builder, 5, result))
      }
      3 -> run {
        val attachKey = target as Activity
        val result = extra as Result<*>
        val strictMode = payload as () -> Unit

            // The activity may have closed while the file was being read.
            if (attachKey.isFinishing || attachKey.isDestroyed) return@run
                val req = result.getOrNull() as CaptureRequest?
                if (req == null) {
                    val reason = result.exceptionOrNull()?.message ?: "Could not read the recording."
                    SimSupport.toastThenCallback(attachKey, strictMode, reason)
                    return@run
                }
                if (!AttachVault.isAudioAllowed()) {
                    SimSupport.toastThenCallback(attachKey, strictMode, "Recording audio was turned off. Nothing was imported.")
                    return@run
                }
                AppSettings.init(attachKey)
                // Task 2 built the request with exactly one file.
                val rec = req.files.single()
                val reject = AppSettings.validateAttachment(rec.name, rec.mimeType, rec.size, true)
                if (reject != null) {
                    SimSupport.toastThenCallback(attachKey, strictMode, reject)
                    return@run
                }
                try {
                    // The service is started only if it is not already running; whenReady defers
                    // opening until the link is up.
                    if (!OverlayLink.isRunning()) {
                        attachKey.startForegroundService(
                            Intent(attachKey, OverlayService::class.java)
                        )
                    }
                    OverlayLink.whenReady(OpenRecordingTask(req, strictMode, attachKey, 0))
                } catch (e: Exception) {
                    // Cleared only if it still holds this request, so a newer pending capture is
                    // kept.
                    if (PendingCallHolder.pending === req) PendingCallHolder.pending = null
                    SimSupport.toastThenCallback(
                        attachKey, strictMode, "Could not open the recording capture. Choose the file again."
                    )
                }
      }

      6 -> OverlayService.openPanel(target as OverlaySession, extra as OverlayService, payload as CaptureFormPanel)
      7 -> OverlayService.applyEdit(target as OverlaySession, extra as OverlayService, payload as o5.q_2)
      12 -> run {
              val panel = target as CaptureFormPanel
              val value = extra as String
              val detail = payload as String
              // A panel without a container has nothing to reset or fill.
              if (panel.container != null) {
                  panel.reset()
                  val now = System.currentTimeMillis()
                  panel.applyDraft(CaptureDraft(value, null, null, now, detail, false), null)
              }
      }
      13 -> run {
              val store = target as PlanStore
              val plan = payload as Plan
              val titleRef = extra as Ref.ObjectRef<*>
              store.loading = false
              store.plan = plan
              store.title = titleRef.element as String?
              if (store.view().isAttachedToWindow) {
                  store.render()
              }
      }
      16 -> run {
              val fragment = target as HealthCheckFragment
              fragment.status = extra as HealthStatus
              fragment.checks = payload as List<*>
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
              val ok = result.success
              banner.show(message, ok)
              // Success fades out (instantly with reduced motion) and the end action runs; failure
              // stays up until hideLater.
              if (ok) {
                  banner.animate().alpha(0.0f).setDuration(if (DesignSettings.reduceMotion(ctx)) 0L else 250L)
                      .withEndAction(BannerTask(banner, 1)).start()
              } else {
                  banner.hideLater()
              }
      }
      20 -> run {
              val action = target as o5.a_2
              val overlay = extra as ContextToolbarOverlay
              val callback = payload as (ActionResult) -> Unit
              // Any exception becomes a failure result saying nothing was changed, so the callback
              // always gets an outcome.
              val outcome = runCatching { action.a() }
                  .getOrElse { ActionResult(false, "Something went wrong. Nothing was changed.") } as ActionResult
              overlay.view.post(ResultTask(callback, outcome, 1))
      }
      21 -> run {
              val action = target as o5.a_2
              val holder = extra as NavigatorHolder
              val callback = payload as (ActionResult) -> Unit
              val outcome = runCatching { action.a() }
                  .getOrElse { ActionResult(false, "Something went wrong. Nothing was changed.") } as ActionResult
              (holder.navigator as Navigator).scope().launch { callback(outcome) }
      }
      22 -> run {
              val ctx = target as Context
              val frame = extra as FrameLayout
              val view = payload as LinearLayout
              // Reduced motion removes the view at once; otherwise it fades for 150 ms and is
              // removed at the end.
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
              // Removal errors, such as a view no longer attached to the window manager, are
              // ignored.
              runCatching {
                  if (DesignSettings.reduceMotion(ctx)) {
                      windowManager.removeView(hint)
                  } else {
                      hint.animate().alpha(0.0f).setDuration(160L)
                          .withEndAction(PostedAction(windowManager, hint)).start()
                  }
              }
      }
       }
    }
}
