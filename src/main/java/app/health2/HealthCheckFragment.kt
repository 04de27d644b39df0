/*
 * Builds the phone health check page, which refresh draws in one of two layouts. While results is
 * null, refresh shows a placeholder and queues one background check on a shared single thread.
 * Once results and environment are set, refresh shows a summary banner, one row per check, the
 * assistant and WhatsApp auto-read states, the last capture report and three action rows. Every
 * refresh clears body and rebuilds it, so the page always reflects the current results,
 * environment and checkStarted. Row clicks go to task objects that are given this fragment.
 */
package app.health2

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.assist.state.CaptureLog
import app.calls.DispatchRunnable
import app.calls.NamedThreadFactory
import app.checks.CheckEnvironment
import app.health.CheckLevel
import app.health.HealthRow
import app.ui.ActionTask
import app.ui.DetailPage
import app.ui.PairedActionTask
import app.ui3.AccentColor
import app.ui3.Accessory
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.ThemedViews
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.createLayoutParams
import app.util.DesignSettings.dp
import com.synoria.capture.R
import com.synoria.capture.assist.AssistSetup
import com.synoria.capture.assist.WaAutoReadService
import java.io.File
import java.util.concurrent.Executors

class HealthCheckFragment : DetailPage() {
    override fun getTitle() = "Phone health check"

    /**
     * Null means no check has finished yet, and refresh then draws the placeholder instead of the
     * rows.
     */
    internal var results: List<HealthRow>? = null
    /**
     * Read with !! by refresh whenever results is non-null, so it has to be set no later than
     * results.
     */
    internal var environment: CheckEnvironment? = null
    /**
     * Keeps repeated refreshes from queueing more than one background check per fragment instance.
     * An assistant's answer resets it, so the check runs again.
     */
    internal var checkStarted = false
    /**
     * False from onHide until the next onShow.
     */
    internal var visible = true
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** [mainHandler] under the name the background check (DispatchRunnable 27) posts to. */
    internal val handler: Handler get() = mainHandler

    override fun onHide() {
        visible = false
    }

    override fun onShow() {
        // Set before super.onShow runs, so anything that call triggers already sees the page as
        // visible.
        visible = true
        super.onShow()
    }

    override fun refresh() {
        // Clearing first keeps repeated refreshes from stacking a second copy of the page.
        body.removeAllViews()
        val rows = results
        if (rows == null) {
            addSubhead(
                "Checks this phone for everything that decides whether " +
                    "the side rail and the pop-up stay reliable: Android version, brand settings, permissions, Odoo, " +
                    "WhatsApp files.",
            )
            // A second refresh before the check finishes only redraws the placeholder and queues
            // nothing.
            if (!checkStarted) {
                checkStarted = true
                // The shared single-thread executor runs checks one at a time, in the order they
                // were queued.
                backgroundExecutor.execute(DispatchRunnable(context.applicationContext, 27, this))
            }
            body.addView(
                ThemedViews.createStyledText(context, "Checking…", TextStyle2.Headline, style.secondaryColor).apply {
                    setPaddingRelative(dp(context, 4), dp(context, 12), 0, 0)
                },
                createLayoutParams(),
            )
            // Nothing below runs until results is set.
            return
        }
        // Reads environment with !!, which throws if results was set without it.
        val environment = this.environment!!
        val deviceInfo = environment.deviceInfo
        val fails = rows.count { it.level == CheckLevel.FAIL }
        val warns = rows.count { it.level == CheckLevel.WARN }
        // Failures decide the level before warnings. For example, fails 2 and warns 1 give FAIL
        // with "2 things to fix, 1 to check", and fails 0 and warns 1 give WARN with "1 thing to
        // check".
        val (level, headline) = when {
            fails > 0 -> CheckLevel.FAIL to
                "$fails thing${if (fails == 1) "" else "s"} to fix" +
                    (if (warns > 0) ", $warns to check" else "")

            warns > 0 -> CheckLevel.WARN to "$warns thing${if (warns == 1) "" else "s"} to check"
            else -> CheckLevel.OK to "Everything checked looks fine"
        }
        body.addView(
            ToneBanner(
                context,
                when (level) {
                    // Both OK and any level not named here fall through to Success.
                    CheckLevel.WARN -> Tone.Warning
                    CheckLevel.FAIL -> Tone.Danger
                    else -> Tone.Success
                },
                headline,
                subtitle = deviceInfo.value.describe(),
            ),
            createLayoutParams(),
        )

        addSpacer(16)
        val checks = RowGroupView(
            context,
            "Checks",
            "Android does not let an app read some phone settings (marked grey). The steps screen tells you where to look.",
        )
        // A row's subtitle joins its non-blank summary and detail with a newline, so a blank
        // detail leaves only the summary. OK rows pass a null value, so only the other levels show
        // their label.
        rows.forEach { row ->
            checks.addRow(
                SettingsRow(
                    context,
                    title = row.id.title,
                    subtitle = listOf(row.summary, row.detail)
                        .filter { it.isNotBlank() }
                        .joinToString("\n"),
                    value = if (row.level == CheckLevel.OK) null else row.level.label,
                    icon = when (row.level) {
                        // This when has no else branch, so adding a CheckLevel value needs a new
                        // branch here and in iconColor. WARN and FAIL share an icon and differ
                        // only in color.
                        CheckLevel.OK -> R.drawable.ic_check
                        CheckLevel.WARN -> R.drawable.ic_warning
                        CheckLevel.FAIL -> R.drawable.ic_warning
                        CheckLevel.INFO -> R.drawable.ic_info
                        CheckLevel.UNKNOWN -> R.drawable.ic_eye
                    },
                    iconColor = when (row.level) {
                        CheckLevel.OK -> AccentColor.Green
                        CheckLevel.WARN -> AccentColor.Orange
                        CheckLevel.FAIL -> AccentColor.Red
                        CheckLevel.INFO -> AccentColor.Blue
                        CheckLevel.UNKNOWN -> AccentColor.Gray
                    },
                    accessory = if (row.fix != null) Accessory.Navigational else Accessory.None,
                    onClick = row.fix?.let { fix ->
                        ActionTask(this, 18, fix)
                    },
                ),
            )
        }
        body.addView(checks, createLayoutParams())

        // The assistant status is read afresh on every refresh.
        val status = AssistSetup.status(context)
        val assist = RowGroupView(context, "Find Records")
        assist.addRow(
            SettingsRow(
                context,
                title = "Digital assistant",
                value = if (status.isDefaultAssistant) "Ready" else "Not set",
                icon = R.drawable.ic_mic,
                iconColor = AccentColor.Blue,
            ),
        )
        assist.addRow(
            SettingsRow(
                context,
                title = "Screenshot access",
                value = if (status.screenshotOn) "On" else "Off",
                icon = R.drawable.ic_scan,
                iconColor = AccentColor.Blue,
            ),
        )
        assist.addRow(
            SettingsRow(
                context,
                title = "Screen text access",
                value = if (status.structureOn) "On" else "Off",
                icon = R.drawable.ic_file,
                iconColor = AccentColor.Purple,
            ),
        )
        val wa = context.applicationContext.getSharedPreferences("oqc_wa_auto", Context.MODE_PRIVATE)
        // With the "on" flag false the row reads "Off". With it true, a connected service gives
        // "On", a service only enabled in settings gives "Starting", and anything else gives
        // "Service off".
        val waValue = if (wa.getBoolean("on", false)) {
            if (WaAutoReadService.connected()) {
                "On"
            } else if (WaAutoReadService.enabledInSettings(context)) {
                "Starting"
            } else {
                "Service off"
            }
        } else {
            "Off"
        }
        assist.addRow(
            SettingsRow(
                context,
                title = "WhatsApp auto-read",
                value = waValue,
                icon = R.drawable.ic_chat,
                iconColor = AccentColor.Green,
            ),
        )
        body.addView(
            assist,
            createLayoutParams().apply { topMargin = dp(context, 12) },
        )

        addSpacer(16)
        val report = RowGroupView(
            context,
            "Last capture report",
            "Counts only: no screen text. Numbers show only their last two digits, names only their length.",
        )
        report.addRow(
            SettingsRow(
                context,
                title = "What the last + tap saw",
                subtitle = loadLastReport(),
                icon = R.drawable.ic_info,
                iconColor = AccentColor.Blue,
                accessory = Accessory.None,
            ),
        )
        body.addView(report, createLayoutParams())

        addSpacer(16)
        val actions = RowGroupView(
            context,
            null,
            "Copies only phone and settings facts: no captured text, names, numbers or addresses. " +
                "The Odoo address is replaced by a short code.",
        )
        actions.addRow(
            SettingsRow(
                context,
                title = "Copy diagnostics",
                subtitle = "Paste it into the chat with your developer",
                icon = R.drawable.ic_copy,
                iconColor = AccentColor.Gray,
                accessory = Accessory.Navigational,
                onClick = PairedActionTask(this, environment, rows, 8),
            ),
        )
        actions.addRow(
            SettingsRow(
                context,
                title = "Make it reliable on this phone",
                subtitle = "Step by step for ${deviceInfo.value.family.displayName}",
                icon = R.drawable.ic_shield,
                iconColor = AccentColor.Blue,
                accessory = Accessory.Navigational,
                onClick = FailureKind(this, 0),
            ),
        )
        actions.addRow(
            SettingsRow(
                context,
                title = "Check again",
                icon = R.drawable.ic_play,
                iconColor = AccentColor.Green,
                accessory = Accessory.Navigational,
                onClick = FailureKind(this, 1),
            ),
        )
        body.addView(actions, createLayoutParams())
    }

    // A capture from this session wins; otherwise fall back to the report saved on disk.
    fun loadLastReport(): String {
        // A capture time of zero means nothing was captured in this session.
        if (CaptureLog.lastCapture.at != 0L) {
            // The in-session capture takes precedence over any file on disk.
            return CaptureLog.buildReport()
        }
        // runCatching turns a failed read into null, so an unreadable file behaves like a missing
        // one.
        val saved = runCatching {
            File(context.filesDir, "last_capture_report.txt")
                .takeIf { it.exists() }?.readText()
        }.getOrNull()
        // A blank saved report also falls back to building the report from CaptureLog.
        return saved?.takeIf { !it.isBlank() } ?: CaptureLog.buildReport()
    }

    /** The company read the page runs; DispatchRunnable 28 clears it once its result is shown. */
    internal var companyJob: Any? = null

    /** A refresh asked for while the company read ran, run once it has finished. */
    internal var refreshPending = false

    /** The page's status line: its host's message bar. */
    internal fun status() = StatusLine(host)

    /** Shows one line of status on [host]. */
    internal class StatusLine(private val host: app.ui.Navigator) {
        // Passes null as the second argument, so only the text is given to the host.
        fun show(text: String) = host.showMessage(text, null)
    }

    companion object {
        /**
         * Lives in the companion, so all fragment instances share this one thread.
         */
        private val backgroundExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory(6))
    }
}
