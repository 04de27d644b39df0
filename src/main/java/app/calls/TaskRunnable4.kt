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
import sharing.SharedFileOptions
import com.synoria.capture.assist.TextHelpers
import overlay.RecordSectionBuilder
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback as ChatImporterCallback
import androidx.emoji2.text.DefaultEmojiCompatConfig as EmojiConfigFactory
import androidx.emoji2.text.metadataLoader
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
 * TaskRunnable2's call recording import (AccessibilityHelper's picked recording file), moved here
 * unchanged: task 2 reads the file off the main thread, task 3 hands the request to the overlay
 * service. It waits on the recording pipeline's names (CallRecording's files, PendingCaptures,
 * the recording's OpenRecordingTask).
 */
class TaskRunnable4(val target: Any?, val extra: Any?, val payload: Any?, val taskId: Int) : Runnable {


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
            app.runOnUiThread(TaskRunnable4(app, recording, urls, 3))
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

       }
    }
}
