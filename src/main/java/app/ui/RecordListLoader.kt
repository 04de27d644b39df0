/*
 * Loads one page of records off the main thread and shows them on the picker screen, but only if
 * the coroutine is still active and this request is still the screen's newest one. load runs a
 * SuspendTask on the IO dispatcher and gets back a Result. On success the records are appended to
 * the screen's list, the hasMore flag and count are updated, and one clickable row is built per
 * record. On failure a message is shown in the status area. Either way the loading flag is cleared
 * first and onLoadFinished is called last, but a stale or cancelled request touches nothing.
 */
package app.ui

import android.view.View
import app.assist.state.SuspendTask
import app.calls.ActionClickListener
import app.capture.model.ApiException
import app.capture.model.OdooSearchHelper
import app.capture.model.RecordPage
import app.capture.model.RecordText
import app.capture.model.count
import app.capture.model.getArchived
import app.capture.model.getInfo
import app.capture.model.getName
import app.capture.model.getRecordId
import app.capture.model.getUpdated
import app.util.DesignSettings
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class RecordListLoader(
    private val requestId: Int,
    private val screen: RecordPicker,
    private val accountName: String,
    private val calendarId: String,
    private val mode: Int,
    private val forceRefresh: Boolean
) {

    suspend fun load(scope: CoroutineScope) {
        val task = SuspendTask(screen, accountName, calendarId, mode, forceRefresh, null)
        // The SuspendTask is the coroutine block here, so the loading work runs on the IO
        // dispatcher while this function suspends; its Result carries either a RecordPage or the
        // thrown error.
        val result = withContext(Dispatchers.IO, task)
        // Only the newest request may update the screen.
        if (scope.isActive && requestId == screen.getLatestRequestId()) {
            screen.setLoading(false)
            val throwable = result.exceptionOrNull()
            if (throwable == null) {
                // getOrThrow cannot throw at this point, because a null exceptionOrNull means the
                // Result holds a value.
                handleLoadSuccess(result.getOrThrow())
            } else {
                handleLoadFailure(throwable)
            }
            // This runs after both the success and the failure branch, but never for a request
            // that was dropped as stale.
            screen.onLoadFinished()
        }
    }

    private fun handleLoadSuccess(recordsTuple: RecordPage) {
        val items = recordsTuple.records
        // Records are added to the existing list rather than replacing it, so rows from earlier
        // pages stay on screen.
        screen.getRecords().addAll(items)
        screen.setHasMore(recordsTuple.hasMore)
        screen.setCount(recordsTuple.count)
        for (record in items) {
            screen.getResultsContainer().addView(createRecordRow(record))
        }
    }

    private fun handleLoadFailure(throwable: Throwable?) {
        // Only an ApiException's message reaches the user; any other error, or an ApiException
        // with a null message, shows the generic text.
        val message = (throwable as? ApiException)?.message ?: "Could not load records."
        screen.getStatusView().text = message
        screen.getStatusView().visibility = View.VISIBLE
        screen.getStatusContainer().visibility = View.VISIBLE
    }

    private fun createRecordRow(record: RecordText): View {
        val ctx = screen.getContext()
        val theme = DesignSettings.getThemeColors()
        val row = AssistantUi.createPaddedLayout(ctx, theme.surface, 10)
        row.background = AssistantUi.createRoundedBackground(ctx, theme.surface, 10, theme.stroke, 16)

        // For id 42, name "Acme" and an archived record, the title reads "#42  Acme  (archived)".
        val title = "#${record.getRecordId()}  ${record.getName()}${if (record.getArchived()) "  (archived)" else ""}"
        row.addView(AssistantUi.createText(ctx, title, 14f, theme.textPrimary, true))

        val info = record.getInfo()
        if (info.isNotBlank()) {
            row.addView(AssistantUi.createTextDefaultColor(ctx, info, 12f, theme.textSecondary, 16))
        }

        // Relative age of the record's last update, e.g. "updated just now".
        val now = Instant.now()
        val raw = record.getUpdated()?.trim() ?: ""
        var updated = ""
        // A blank value or the literal string "false" counts as having no update time, and no age
        // line is added.
        if (raw.isNotEmpty() && raw != "false") {
            val parsed = try {
                // A date and time separated by a space is turned into ISO form with 'T' and read
                // as UTC; if parsing fails, updated stays empty and the line is skipped.
                LocalDateTime.parse(raw.replace(' ', 'T')).toInstant(ZoneOffset.UTC)
            } catch (e: Exception) {
                null
            }
            if (parsed != null) {
                var seconds = Duration.between(parsed, now).seconds
                // A timestamp in the future is clamped to zero and shows as "updated just now".
                if (seconds < 0L) {
                    seconds = 0L
                }
                updated = if (seconds < 60L) {
                    "updated just now"
                } else if (seconds < 3600L) {
                    OdooSearchHelper.formatElapsed(seconds / 60, "minute")
                } else if (seconds < 86400L) {
                    OdooSearchHelper.formatElapsed(seconds / 3600, "hour")
                } else {
                    // The day count is reduced with integer division: 20 days gives 20/7 = 2
                    // weeks, 100 days gives 100/30 = 3 months, and 800 days gives 800/365 = 2
                    // years.
                    var amount = seconds / 86400
                    val unit: String
                    if (amount < 14L) {
                        unit = "day"
                    } else if (amount < 60L) {
                        amount /= 7L
                        unit = "week"
                    } else if (amount < 365L) {
                        amount /= 30L
                        unit = "month"
                    } else {
                        amount /= 365L
                        unit = "year"
                    }
                    OdooSearchHelper.formatElapsed(amount, unit)
                }
            }
        }
        if (updated.isNotEmpty()) {
            row.addView(AssistantUi.createTextDefaultColor(ctx, updated, 11f, theme.textSecondary, 16))
        }

        AssistantUi.setMargins(row, screen.getContext(), null, 6, null, null, 26)
        row.setClickable(true)
        row.setOnClickListener(ActionClickListener(screen, 15, record))
        return row
    }
}
