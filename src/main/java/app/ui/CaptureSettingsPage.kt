/*
 * Builds the capture settings screen. Each refresh clears the body and rebuilds it from the stored
 * capture mode: first a mode selector, then either an assistant card or a screen-sharing card,
 * then text-language chips, and last the side rail rows. Picking a mode writes it to AssistPrefs
 * and to the onboarding store, then calls refresh again, so the page always matches the stored
 * mode. Buttons pass their work to AssistSetupAction and AssistCheckHandler by a numeric kind and
 * do not change the page themselves. The testing and status fields are read only while the page is
 * drawn, so whoever changes them must call refresh for the change to show.
 */
package app.ui

import android.view.ViewGroup
import app.media.UiHelpers
import app.ui3.AccentColor
import app.ui3.ChipGroupView
import app.ui3.RecentsPrefs
import app.ui3.RowGroupView
import app.ui3.RowTrailing
import app.ui3.SegmentedControl
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ToggleState
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.ToneChipView
import app.ui3.ToneLayout
import app.ui3.lp
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.UrlHandler
import com.synoria.capture.R
import com.synoria.capture.assist.AssistPrefs
import com.synoria.capture.assist.AssistSetup
import com.synoria.capture.assist.AssistSetupState
import com.synoria.capture.assist.AssistWatch
import com.synoria.capture.assist.CaptureMode

/**
 * How the side rail reads the screen: automatically, with the assistant only,
 * or with screen sharing only.
 */
class CaptureSettingsPage : DetailPage() {

    /**
     * When true, and only while the assistant can capture, the "Test now" button shows "Testing…".
     * It is read only during rendering.
     */
    var testing: Boolean = false
    /**
     * The tone and text of the last test result, shown as a banner under "Test now" only when
     * capture is possible. A null value shows no banner.
     */
    var status: Pair<Tone, String>? = null

    override fun getTitle(): String {
        return "Capture & side rail"
    }

    /**
     * Clears every view first, so calling it again redraws the page without duplicating rows.
     */
    override fun refresh() {
        val body = body
        body.removeAllViews()
        val capturer = AssistantUi.getConstants(context)
        val store = AssistantUi.getOnboardingStore(context)
        val mode = AssistPrefs.mode(context)
        // Only SCREEN_SHARING leads to the sharing card. Every other mode, such as Automatic or
        // Assistant only, shows the assistant card.
        val surface = if (mode == CaptureMode.SCREEN_SHARING) SetupMode.SCREEN_SHARE else SetupMode.ASSISTANT

        addSubhead("Choose how the side rail reads the screen. You can switch back at any time.")

        // The labels are matched to CaptureMode constants by position, so the label order must
        // follow the enum's declaration order. The starting segment is the index of the stored
        // mode.
        val modes = CaptureMode.values().toList()
        body.addView(
            SegmentedControl(
                context,
                listOf("Automatic", "Assistant only", "Screen sharing only"),
                modes.indexOf(mode)
            ) { index ->
                AssistPrefs.setMode(context, modes[index])
                // Uses the same mode-to-surface mapping as the surface value above, so the
                // onboarding store and this page agree on the surface.
                store.updateMethod(if (modes[index] == CaptureMode.SCREEN_SHARING) SetupMode.SCREEN_SHARE else SetupMode.ASSISTANT)
                // Redraws right away, so the help footnote and the card switch to the newly chosen
                // mode.
                refresh()
            }.apply { contentDescription = "Capture method" },
            lp()
        )

        // Shows the help text of the stored mode, which stays in place until the next refresh.
        body.addView(
            TextStyles.createStyledText(context, mode.help, TextStyle2.Footnote, style.textSecondary)
                .apply {
                    setPaddingRelative(
                        DesignSettings.dp(context, 4), DesignSettings.dp(context, 8),
                        DesignSettings.dp(context, 4), 0
                    )
                },
            lp()
        )
        addSpacer(12)

        val card = ToneLayout(context)
        if (surface == SetupMode.ASSISTANT) {
            renderAssistantCard(card)
        } else {
            renderShareCard(card, capturer)
        }

        body.addView(card, lp())
        addSpacer()

        // The language and side rail sections appear whatever the mode is.
        renderRecognition()

        addSpacer()
        renderButtonSettings()
    }

    /**
     * The status chip is green (Success) only when setup.state is READY and amber (Warning)
     * otherwise. When capture is not yet possible, the card offers one setup button; when it is
     * possible, it offers a test button and any stored result.
     */
    private fun renderAssistantCard(into: ToneLayout) {
        val setup = AssistSetup.status(context)
        into.addView(
            TextStyles.createStyledText(context, "Digital assistant (recommended)", TextStyle2.Headline, style.textPrimary)
        )
        into.addView(
            TextStyles.createStyledText(
                context,
                "One-time setup. + then captures the exact text and a picture of the screen, with no screen sharing and no cast icon.",
                TextStyle2.Subhead, style.textSecondary
            ),
            lp().apply { topMargin = DesignSettings.dp(context, 4) }
        )

        into.addView(
            ToneChipView(
                context,
                if (setup.state == AssistSetupState.READY) Tone.Success else Tone.Warning,
                setup.headline, true
            ),
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = DesignSettings.dp(context, 12) }
        )
        into.addView(
            TextStyles.createStyledText(context, setup.detail, TextStyle2.Footnote, style.textSecondary),
            lp().apply { topMargin = DesignSettings.dp(context, 6) }
        )

        // One button, because there is one thing the user should do.
        if (!setup.canCapture) {
            // A failing check counts as "not lost".
            val lost = runCatching { AssistWatch.check(context, false).lost }.getOrDefault(false)
            // Both labels run action kind 0. The text only changes to "Set it again" when the
            // watch check reports the setting as lost.
            into.addView(
                ButtonFactory.primaryLabelButton(
                    context,
                    if (lost) {
                        "Set it again (one tap)"
                    } else {
                        "Set as default assistant (one tap)"
                    },
                    R.drawable.ic_check,
                    AssistSetupAction(this, 0)
                ),
                lp().apply { topMargin = UiHelpers.applyDimension(context, 1, 12f).toInt() }
            )
        } else {
            // Kind 1 starts a test. This button replaces the setup button once setup.canCapture is
            // true.
            into.addView(
                ButtonFactory.secondaryLabelButton(context, "Test now", R.drawable.ic_scan, AssistSetupAction(this, 1))
                    .apply {
                        if (testing) {
                            setSecondary("Testing…", true)
                        }
                    },
                lp().apply { topMargin = DesignSettings.dp(context, 12) }
            )

            // The result is also announced for accessibility, so screen reader users hear it
            // without moving focus to the banner.
            status?.let { result ->
                into.addView(
                    ToneBanner(context, result.first, result.second)
                        .apply { announceForAccessibility(result.second) },
                    lp().apply { topMargin = DesignSettings.dp(context, 8) }
                )
            }
        }

        // The help link is shown in both branches and runs kind 2.
        into.addView(
            ButtonFactory.textButton(context, "Assistant help", null, AssistSetupAction(this, 2)),
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = UiHelpers.applyDimension(context, 1, 4f).toInt() }
        )
    }

    /**
     * The chip and button both depend on whether projection is live and on keepSharing. For
     * example, if sharing is not live and keepSharing is false, the chip is Neutral with "Nothing
     * is shared…" and the button reads "Turn on the side rail".
     */
    private fun renderShareCard(into: ToneLayout, capturer: SetupEnvironment) {
        val keepSharing = AssistPrefs.keepSharing(context)

        into.addView(
            TextStyles.createStyledText(context, "Screen sharing (fallback)", TextStyle2.Headline, style.textPrimary)
        )
        into.addView(
            TextStyles.createStyledText(
                context,
                "Screen sharing makes Android show \"start recording or casting?\" and keeps a recording icon on while it runs, which uses battery. \"Capture one screenshot, then stop\" asks Android each time and shuts sharing off right after the picture, so nothing runs while you do not use +.",
                TextStyle2.Subhead, style.textSecondary
            ),
            lp().apply { topMargin = DesignSettings.dp(context, 4) }
        )

        // The chip is Warning while projecting and Neutral otherwise. Projecting takes priority
        // over keepSharing when choosing the text.
        into.addView(
            ToneChipView(
                context,
                if (capturer.isProjecting) Tone.Warning else Tone.Neutral,
                when {
                    capturer.isProjecting -> "Screen sharing is on"
                    keepSharing -> "Screen sharing is off"
                    else -> "Nothing is shared while you do not use +"
                },
                true
            ),
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = DesignSettings.dp(context, 12) }
        )

        // A live projection gets a secondary "Stop sharing" button (kind 3). Otherwise a primary
        // start button (kind 4) is shown, with its label chosen by keepSharing.
        into.addView(
            if (capturer.isProjecting) {
                ButtonFactory.secondaryLabelButton(context, "Stop sharing", null, AssistSetupAction(this, 3))
            } else {
                ButtonFactory.primaryLabelButton(
                    context,
                    if (keepSharing) "Start screen sharing" else "Turn on the side rail",
                    null,
                    AssistSetupAction(this, 4)
                )
            },
            lp().apply { topMargin = DesignSettings.dp(context, 12) }
        )

        // The toggle shows keepSharing as read at render time. Changes go to AssistCheckHandler
        // kind 1, and the page does not update here.
        into.addView(
            RowGroupView(context, null, "Off (recommended): Android asks for each screenshot and sharing stops right after it. On: faster, but the recording icon and the battery cost stay until you stop it.")
                .apply {
                    addRow(
                        SettingsRow(
                            context,
                            title = "Keep screen sharing on between captures",
                            accessory = ToggleState(keepSharing, AssistCheckHandler(this@CaptureSettingsPage, 1))
                        )
                    )
                },
            lp().apply { topMargin = DesignSettings.dp(context, 12) }
        )
    }

    /** Text-language hint: which scripts auto-detection may assume. */
    private fun renderRecognition() {
        val prefs = ThemedViews.getDesignPrefs(context)
        // Pairs a stored code with its chip label. The chip index selected by the user maps back
        // into this list to find the code to save.
        val languages = listOf(
            "auto" to "Automatic",
            "en" to "English",
            "gu" to "Gujarati",
            "hi" to "Hindi"
        )

        body.addView(
            TextStyles.createStyledText(context, "Text language", TextStyle2.SubheadStrong, style.textSecondary).apply {
                setPaddingRelative(
                    UiHelpers.applyDimension(context, 1, 4f).toInt(), 0,
                    0, UiHelpers.applyDimension(context, 1, 8f).toInt()
                )
            },
            lp()
        )

        // Unknown stored hints fall back to automatic detection.
        var languageHint = prefs.store.getString("language_hint", "auto")
        // Checks against RecentsPrefs.LANGUAGES rather than the local list, so any stored code
        // outside that set is shown and treated as "auto".
        if (languageHint !in RecentsPrefs.LANGUAGES) {
            languageHint = "auto"
        }

        // If the hint passes the check above but is missing from the local list, indexOfFirst
        // gives -1. coerceAtLeast turns that into 0, so the Automatic chip is selected. The
        // callback saves the code of the first selected index.
        body.addView(
            ChipGroupView(
                context,
                languages.map { it.second },
                setOf(languages.indexOfFirst { it.first == languageHint }.coerceAtLeast(0)),
                false
            ) { selected ->
                prefs.store.putString("language_hint", languages[selected.first()].first)
            },
            lp()
        )

        body.addView(
            TextStyles.createStyledText(
                context,
                "English, Gujarati and Hindi are always read. If a screen mixes them, your main language is tried first.",
                TextStyle2.Footnote, style.textSecondary
            ).apply {
                setPaddingRelative(
                    DesignSettings.dp(context, 4), DesignSettings.dp(context, 8),
                    DesignSettings.dp(context, 4), 0
                )
            },
            lp()
        )
    }

    /**
     * The side rail row is always added and opens kind 5. The check group appears only when a
     * self-check handler exists.
     */
    private fun renderButtonSettings() {
        val trailing = RowTrailing.Chevron
        body.addView(RowGroupView(context, "Side rail button")
            .apply {
                addRow(
                    SettingsRow(
                        context,
                        title = "Side rail",
                        subtitle = "Side, icons, show or hide",
                        icon = R.drawable.ic_search,
                        tint = AccentColor.Indigo,
                        accessory = trailing,
                        onClick = AssistSetupAction(this@CaptureSettingsPage, 5)
                    )
                )
            }, lp())

        // Read once into a local value, so the null check and the Callback2 that gets it both use
        // the same handler.
        val selfCheck = UrlHandler.selfCheck

        if (selfCheck != null) {
            addSpacer()
            body.addView(
                RowGroupView(context, "Check")
                    .apply {
                        addRow(
                            SettingsRow(
                                context,
                                title = "Capture self-check",
                                subtitle = "Permission, screen capture and OCR status",
                                icon = R.drawable.ic_shield,
                                tint = AccentColor.Blue,
                                accessory = trailing,
                                onClick = Callback2(selfCheck, this@CaptureSettingsPage)
                            )
                        )
                    }, lp()
            )
        }
    }
}
