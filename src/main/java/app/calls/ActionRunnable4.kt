package app.calls

import activities.Activity
import activities.ActivityDraft
import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import calendar.CalendarInfo
import capture.Screenshot
import common.Holder
import common.SectionLoader
import core.AppPrefs
import core.Theme
import feed.FeedItem
import feed.FeedSection
import panels.ActivityFeed
import panels.StatusPicker
import files.FileRules
import google.CalendarCheck
import google.TaskApiException
import google.TaskErrorKind
import google.TaskResult
import jobs.BackgroundJob
import kotlinx.coroutines.launch
import models.ModelCatalog
import models.SearchModels
import odoo.ActionChoice
import odoo.ActionStore
import odoo.ActivityType
import odoo.QuickAction
import org.json.JSONException
import org.json.JSONObject
import panels.ActionPicker
import panels.ActivityList
import panels.ActivityMenuListener
import panels.CalendarChooser
import panels.Confirmations
import panels.DefaultActionListener
import panels.DefaultsPanel
import panels.Feedback
import panels.FieldDefault
import panels.GoogleAccountPanel
import panels.NotePanel
import app.calls.OverlayAction
import panels.OverlayView
import panels.PanelHost
import panels.ReminderPanel
import panels.Refresher
import panels.ScreenshotJob
import panels.SearchBox
import panels.SectionView
import app.ui.TaskPanel
import panels.UiKit
import reminders.Reminder
import scan.ScanResult
import schedule.SnoozeChoice
import app.form.AttachmentLimits
import app.form.CustomModels
import settings.GooglePrefs
import settings.JsonFieldMapper
import settings.MimeDefaults
import settings.ModelDefault
import settings.Retention
import settings.SearchSettings
import app.form.SettingsCodec
import settings.SettingsStore
import util.Formats
import util.KeyCipher
import widgets.Chips
import widgets.IconButton
import widgets.InputField
import app.ui3.Tone
import java.time.LocalDate

/**
 * ActionRunnable2's kinds no caller builds that are not yet back in it (18), moved here unchanged.
 */
class ActionRunnable4(
    @JvmField val host: Any?,
    @JvmField val argument: Any?,
    @JvmField val model: Any?,
    @JvmField val kind: Int
) : Function0<Any?> {


    override fun invoke(): Any? {
        return when (kind) {
            18 -> {
                val overlay = host as OverlayView
                val shot = argument as Screenshot?
                val scan = model as ScanResult?
                val scope = overlay.scope
                if (shot != null) {
                    val bitmap = shot.bitmap
                    // The screenshot job starts only when the shot has a bitmap and is marked
                    // ready.
                    if (bitmap != null && shot.isReady) {
                        overlay.screenshotJob = scope.launch(block = ScreenshotJob(overlay, shot, bitmap, null))
                    }
                }
                if (scan == null) {
                    // Any running AI read is cancelled first, so at most one is in flight. A new
                    // one starts only with a shot, AI enabled and a non-blank key.
                    overlay.aiJob?.cancel(null)
                    if (shot != null && AppPrefs.aiEnabled() && !AppPrefs.aiKey().isBlank()) {
                        overlay.showStatus("ai", "AI is reading the screen…", Theme.current().accent)
                        val reader = overlay.reader
                        overlay.aiJob = scope.launch(block = BackgroundJob(overlay, shot, reader, null, 21))
                    }
                }
                // Nothing captured yet: try again shortly.
                if (shot == null && scan == null) {
                    // The retry uses OverlayAction kind 3 after 600 ms.
                    overlay.handler.postDelayed(OverlayAction(overlay, 3), 600L)
                }
                Unit
            }
            else -> Unit
        }
    }
}
