/*
 * Builds a settings page for the chat auto-read feature. build stores the navigator, wraps the
 * page in a header bar with a back action, and keeps the bar's content as the body that rebuild
 * fills. rebuild clears the body and adds everything again from the current state: the saved
 * switch in shared preferences and two checks on the accessibility service. onShow calls rebuild
 * again, so the status is read fresh each time the page comes back into view, for example after
 * the user returns from the system settings.
 */
package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.assist.state.ChatHeaderParser
import app.calls.AssistUtils
import app.calls.StartupTask
import app.media.UiHelpers
import app.ui3.AccentColor
import app.ui3.ButtonSize
import app.ui3.HeaderBar
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ToggleState
import app.util.ButtonFactory
import app.util.DesignSettings
import com.synoria.capture.R
import com.synoria.capture.assist.WaAutoReadService

/**
 * Settings page for WhatsApp auto-read: explains the feature, switches it
 * on or off, and shows the state of the Android accessibility service.
 */
internal class WhatsAppAutoReadPage : Page() {

    /**
     * Set at the start of build; rebuild reads host.context, so rebuild must not run before build
     * has run.
     */
    private lateinit var host: Navigator
    /**
     * The header bar's content container that every row goes into; onShow checks isInitialized
     * because it can be called before build has created it.
     */
    private lateinit var body: LinearLayout

    override fun getTitle(): String
        = "WhatsApp auto-read"

    /**
     * The host is stored before rebuild is called. The whole header is returned, so the caller
     * attaches the bar and its content together.
     */
    override fun build(host: Navigator): View {
        this.host = host

        val header = HeaderBar(
            host.context,
            "WhatsApp auto-read",
            { host.back() },
        )
        body = header.content
        rebuild()
        return header
    }

    override fun onShow() {
        if (::body.isInitialized) rebuild()
    }

    /**
     * Always starts from an empty body and reads all state fresh, so it can be called any number
     * of times without leaving stale rows behind.
     */
    fun rebuild() {
        val context = host.context
        val colors = DesignSettings.getThemeColorsFor(context)

        // Local helper that appends one styled line. Its defaults are Subhead style, label colour
        // and an 8 dp top margin. The margin is converted through UiHelpers.dpToPx and truncated
        // to Int.
        fun addText(
            context: Context,
            textBase: String,
            style: TextStyle2 = TextStyle2.Subhead,
            color: Int = colors.label,
            topDp: Int = 8,
        ) {
            body.addView(
                TextStyles.createStyledText(
                    context, textBase, style, color
                ),
                ThemedViews.createLayoutParams(0, 0, 7).apply {
                    topMargin = UiHelpers.dpToPx(
                        context,
                        1,
                        topDp.toFloat()
                    ).toInt()
                },
            )
        }

        // Without this clear, each onShow would append a second copy of the whole page under the
        // first.
        body.removeAllViews()

        addText(
            context, "What it does",
            TextStyle2.Headline, colors.label, 0
        )
        addText(
            context,
            "Only when you tap Find Records in a WhatsApp chat: " +
                "it opens the contact info, reads the name and number, " +
                "and goes back."
        )

        addText(
            context, "What it never does",
            TextStyle2.Headline, colors.label, 16
        )
        addText(
            context,
            "Read messages. Type. Send. Run by itself. Work in any other app."
        )

        // The switch is read from the "oqc_wa_auto" preferences under "on" through the application
        // context; it is false when it has never been saved.
        val switchedOn = context.applicationContext
            .getSharedPreferences("oqc_wa_auto", 0)
            .getBoolean("on", false)
        // The two checks differ: the service can be enabled in the system settings but not yet
        // connected.
        val enabledInSettings = WaAutoReadService.enabledInSettings(context)
        val connected = WaAutoReadService.connected()
        body.addView(
            RowGroupView(14, context, null, null)
                .apply {
                    addRow(
                        SettingsRow(
                            context, "Use WhatsApp auto-read", null, null,
                            R.drawable.ic_chat,
                            AccentColor.Green,
                            ToggleState(
                                switchedOn,
                                ActionLambda3(context, 4, this@WhatsAppAutoReadPage),
                            )
                        )
                    )
                },
            ThemedViews.createLayoutParams(0, 0, 7).apply {
                topMargin = DesignSettings.dpToPixels(context, 16)
            },
        )

        // The first matching case wins. For example, with the switch on, the service enabled and
        // not connected, the second case fails and the status reads "On. Android service
        // starting".
        val status = when {
            !switchedOn -> "Off"
            connected -> "On. Android service connected"
            enabledInSettings -> "On. Android service starting"
            else -> "On. Android service is switched off"
        }
        // The status uses the warning colour only when the switch is on and the service is not
        // connected; otherwise it uses the secondary colour.
        addText(
            context, status, TextStyle2.Footnote,
            if (switchedOn && !connected) colors.warning else colors.secondaryLabel,
            topDp = 8,
        )

        // The setup steps and the two shortcut buttons appear only in the warning state. Each
        // button runs a StartupTask with its own mode.
        if (switchedOn && !connected) {
            addText(
                context, "Turn on the Android service",
                TextStyle2.Headline, colors.label, 16
            )
            addText(
                context,
                "1. Open Accessibility settings. 2. Installed apps, " +
                    "Quick Capture WhatsApp auto-read. 3. Switch it on."
            )
            addText(
                context,
                "Android 13 or newer, app installed from a file: if the " +
                    "switch is grey, open Settings > Apps > Quick Capture, " +
                    "tap the three dots, and choose Allow restricted " +
                    "settings. Then try again.",
                TextStyle2.Footnote, colors.secondaryLabel
            )
            addText(
                context,
                "Play Protect or Samsung may show a warning for an " +
                    "accessibility app. Choose to keep it only if you want " +
                    "this feature.",
                TextStyle2.Footnote, colors.secondaryLabel
            )
            body.addView(
                ButtonFactory.sizedPrimaryButton(
                    context, "Open Accessibility settings",
                    ButtonSize.COMPACT,
                    StartupTask(
                        this, context,
                        StartupTask.Mode.OPEN_ACCESSIBILITY_SETTINGS
                    )
                ),
                ThemedViews.createLayoutParams(-2, -2, 4).apply {
                    topMargin = DesignSettings.dpToPixels(context, 12)
                },
            )
            body.addView(
                ButtonFactory.compactSecondaryButton(
                    context, "App info",
                    StartupTask(this, context, StartupTask.Mode.OPEN_APP_INFO)
                ),
                ThemedViews.createLayoutParams(-2, -2, 4).apply {
                    topMargin = DesignSettings.dpToPixels(context, 8)
                },
            )
        }

        // The diagnostics show whatever the switch state is. The last line adds
        // ChatHeaderParser.status after the two yes/no checks.
        addText(context, "Test auto-read", TextStyle2.Headline, colors.label, 16)
        addText(
            context,
            AssistUtils.concatToBuilder(
                "Switched on in Android settings: ",
                if (enabledInSettings) "yes" else "no",
                "\nService connected: ",
                if (connected) "yes" else "no",
                "\nLast run: "
            ).append(ChatHeaderParser.status)
                .toString(),
            TextStyle2.Footnote, colors.secondaryLabel, topDp = 4
        )
        addText(
            context,
            "To test: open a customer's chat in WhatsApp, tap the side " +
                "rail, then Existing records. Come back here: Last run " +
                "says what happened. If the service keeps switching itself " +
                "off, set Battery to Unrestricted for Quick Capture " +
                "(Settings > Apps > Quick Capture > Battery).",
            TextStyle2.Footnote, colors.secondaryLabel, topDp = 4
        )
        body.addView(
            ButtonFactory.compactSecondaryButton(
                context, "Refresh",
                ActionDispatcher5(5, this)
            ),
            ThemedViews.createLayoutParams(-2, -2, 4).apply {
                topMargin = DesignSettings.dpToPixels(context, 6)
            },
        )

        // This note is always added last, below the Refresh button.
        addText(
            context,
            "It has not been tested on a real phone. WhatsApp updates can " +
                "break it; the other ways to find a number keep working.",
            TextStyle2.Footnote, colors.secondaryLabel, topDp = 16
        )
    }
}
