package app.calls

import actions.LastRecord
import actions.MainThread
import com.synoria.capture.ui.actions.ActionSheetActivity
import jobs.RecordQuery
import clients.OdooClients
import records.AccountStore
import records.RecordFetcher
import records.RecordInfo
import shared.Backend
import app.util.ChatImporter
import com.synoria.capture.assist.TextHelpers
import overlay.RecordSectionBuilder
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback as ChatImporterCallback
import androidx.emoji2.text.DefaultEmojiCompatConfig as EmojiConfigFactory
import androidx.emoji2.text.metadataLoader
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
import app.ui.CaptureFormPanel
import app.ui.Navigator
import app.overlay.CaptureRequest
import overlay.ContextToolbarOverlay
import app.util.DesignSettings
import app.util.PendingCallHolder
import toolbar.PostedAction
import app.odoo.sync.ActionResult
import kotlin.jvm.internal.Ref

/**
 * The tasks of [TaskRunnable] whose posters wait on other parts' names, moved here unchanged so
 * TaskRunnable compiles without the names they read. Tasks nothing posts (6, 7, 12, 13, 16, 17,
 * 20-22) stand in TaskRunnable3; the call recording import (2, 3) stands in TaskRunnable4.
 */
class TaskRunnable2(val target: Any?, val extra: Any?, val payload: Any?, val taskId: Int) : Runnable {

    constructor(context: ContextThemeWrapper, windowManager: WindowManager, hint: LinearLayout) :
        this(context, windowManager, hint, 23)


    @Suppress("UNCHECKED_CAST")
    override fun run() {
       when (taskId) {
      4 -> run {
        val service = target as CallLogSource
        val exception = extra as ChatImporterCallback
        val tld = payload as ThreadPoolExecutor

            try {
                val compat = EmojiConfigFactory.create(service.context) ?: throw RuntimeException(
                    "EmojiCompat font provider not available on this device."
                )
                // The font loader runs on this executor.
                compat.setLoadingExecutor(tld)
                compat.metadataLoader.load(androidx.emoji2.text.m_2(exception, tld))
            } catch (t: Throwable) {
                // On any failure the callback is told and the executor is shut down here.
                exception.onFailed(t)
                tld.shutdown()
            }
      }

      14 -> run {
              val service = target as OverlayService
              val ctx = extra as Context
              val text = payload as String
              val record = runCatching {
                  // Waits at most 1.5 s. A timeout or failure gives a null record, and the record
                  // task is still posted.
                  RecordFetcher.submit(RecordQuery(6)).get(1500L, TimeUnit.MILLISECONDS) as RecordInfo?
              }.getOrNull()
              MainThread.handler.post(UiTask(service, ctx, text, record, 4))
      }
      15 -> run {
              val activity = target as ActionSheetActivity
              val frame = extra as FrameLayout
              val themed = payload as ContextThemeWrapper
              val record = LastRecord.get()
              // Nothing is posted when there is no last record.
              if (record != null) {
                  activity.runOnUiThread(UiTask(activity, frame, themed, record, 5))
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
