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
 * TaskRunnable's tasks that no caller posts, moved here unchanged. They stay out of it: 6 and 7 call
 * OverlayService.openPanel / applyEdit with an OverlaySession, 13 a PlanStore with a plan, title and
 * view, 16 HealthCheckFragment's status and checks, 17 and 20 status.StatusBanner, BannerTask and
 * ResultTask, 22 PostedAction's kind 9; none of these exists yet.
 */
class TaskRunnable3(val target: Any?, val extra: Any?, val payload: Any?, val taskId: Int) : Runnable {

    /**
     * Argument order is swapped on purpose: task 13 reads the title reference from extra and the
     * plan from payload.
     */
    constructor(store: PlanStore, plan: Plan, titleRef: Ref.ObjectRef<*>) : this(store, titleRef, plan, 13)


    @Suppress("UNCHECKED_CAST")
    override fun run() {
       when (taskId) {
      6 -> OverlayService.openPanel(target as OverlaySession, extra as OverlayService, payload as CaptureFormPanel)
      7 -> OverlayService.applyEdit(target as OverlaySession, extra as OverlayService, payload as o5.q_2)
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
       }
    }
}
