/*
 * Builds a page that walks the user through making this app the device's assist app, runs a test
 * capture, and exposes the capture-mode and reminder preferences. build stores the navigator,
 * creates the widget kit and the scroll body, and then calls render. render clears the body and
 * rebuilds all of it from the live status, the preferences and the in-memory flags below. Every
 * tap changes a flag or a preference and then calls render again, so render is the only place
 * where state becomes widgets. A test runs from runTest through AssistCapture.request to
 * showTestResult, which redraws the page; the companion exposes the same actions as static
 * functions that take the screen.
 */
package com.synoria.capture.assist

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import com.synoria.capture.service.OverlayService
import device.DeviceUtils
import device.HealthGuide
import device.OemInfo
import device.PermissionGuide
import device.RomDetector
import app.ui.Navigator
import app.ui.Page
import app.ui.WidgetKit
import app.ui3.Tone
import app.ui3.ToneBanner

/**
 * "Capture" screen: set Quick Capture up as the phone's assist app,
 * test it, and change the capture mode and reminders.
 */
class AssistSetupScreen : Page() {

    override fun getTitle(): String = "Capture"

    /**
     * All three are set only in build. render, onShow and the companion helpers read them, so
     * nothing may call those before build has run; onShow is the only caller that checks first.
     */
    private lateinit var host: Navigator
    private lateinit var kit: WidgetKit
    private lateinit var body: LinearLayout

    // UI state, in memory only.
    private var showAdvanced = false
    /**
     * Expands the brand-specific step list; only the link rows and toggleSteps flip it.
     */
    private var showSteps = false
    /**
     * True from runTest until showTestResult runs. It shows the ready-state button as "Testing…"
     * and disables it, and it hides the secondary Test button, so this page cannot start a second
     * request while one is in flight.
     */
    private var testing = false
    /**
     * Null means no result banner. runTest clears it so an old result does not show during a new
     * test.
     */
    private var testLine: String? = null
    private var testOk = false
    /**
     * Counts the delayed redraws scheduled while the status is NOT_RUNNING. Any other state resets
     * it to 0, and so do the Check again and Try again buttons.
     */
    private var polls = 0

    override fun build(host: Navigator): View {
        this.host = host
        kit = WidgetKit(host.context)
        // The section's primary view is the root handed back to the navigator; its secondary view
        // is the container that render refills.
        val (bar, scroll) = kit.createSection(title, { host.back() }, true).let { it.primary to it.secondary }
        body = scroll
        render()
        return bar
    }

    override fun onShow() {
        // Refresh on return, and re-check the watch so a reset shows up
        // right away.
        if (::body.isInitialized) {
            // runCatching drops any failure from the watch check, so a throw there cannot stop the
            // redraw that follows.
            runCatching { AssistWatch.check(host.context, allowNotify = false) }
            render()
        }
    }

    private fun render() {
        val ctx = host.context
        // The page is rebuilt from nothing on every call, so each handler just changes state and
        // calls render; no widget is ever patched in place.
        body.removeAllViews()
        // The status is read again on each render, so a change made in system settings shows on
        // the next redraw.
        val st = AssistSetup.status(ctx)

        body.addView(kit.createText("Let the side rail read the screen", 17f, kit.colors.text, bold = true))
        body.addView(kit.createFootnote("One time. After that + reads the exact text and a picture of the screen, with no screen sharing.", kit.colors.muted))

        // Headline card: the problem in one line.
        val ready = st.state == AssistSetupState.READY
        val card = kit.createCard(if (ready) kit.colors.successContainer else kit.colors.card)
        val mark = when {
            ready -> "✓  "
            st.state == AssistSetupState.NOT_RUNNING -> "◔  "
            else -> "○  "
        }
        card.addView(kit.createText(mark + st.headline, 15f, if (ready) kit.colors.successText else kit.colors.text, true))
        card.addView(kit.createFootnote(st.detail, kit.colors.muted))
        body.addView(card, kit.createLayoutParams(bottom = 12))

        // Not running yet: check again every 2 s, up to 10 times, then say so.
        if (st.state == AssistSetupState.NOT_RUNNING) {
            // Any render that sees NOT_RUNNING uses one poll, including redraws caused by taps.
            // Example: polls 0 becomes 1 and a redraw is queued 2000 ms later. After ten such
            // renders polls is 10, so the eleventh shows the "20 seconds" note and queues nothing.
            // The isAttachedToWindow check skips a queued redraw once the page has left the
            // window.
            if (polls < 10) {
                polls++
                body.postDelayed({ if (body.isAttachedToWindow) render() }, 2000)
            } else {
                body.addView(kit.createFootnote("Still not ready after 20 seconds. + still works with selected text and Share. Nothing is lost.", kit.colors.muted), kit.createLayoutParams(bottom = 8))
            }
        } else {
            polls = 0
        }

        // A reset means the app is not the default assistant now but the preferences record that
        // it was before. It adds the warning banner and changes the setup button's label.
        val reset = !st.isDefaultAssistant &&
            AssistPrefs.wasAssistant(ctx)
        if (reset) {
            body.addView(
                ToneBanner(
                    ctx, Tone.Warning,
                    "Android reset your digital assistant (it does that after an update or when the app is force-stopped). Tap the button once to set it again.",
                ),
                kit.createLayoutParams(bottom = 8)
            )
        }

        // True only once polling has given up. It matters only in the else branch below, where it
        // picks "Try again" over "Check again".
        val trying = st.state == AssistSetupState.NOT_RUNNING && polls >= 10
        // The order decides the single primary button. Ready comes first and shows the test
        // button. Not default opens the restore flow. Otherwise the app is default but not yet
        // ready, so the button restarts polling.
        when {
            ready -> {
                val b = kit.createButton(if (testing) "Testing…" else "Test now", primary = true, compact = false, onClick = { runTest() })
                b.isEnabled = !testing
                body.addView(b, kit.createLayoutParams(bottom = 12))
            }
            !st.isDefaultAssistant -> {
                body.addView(
                    kit.createButton(
                        if (reset) "Set it again (one tap)" else "Set up (about 30 seconds)",
                        primary = true, compact = false,
                        onClick = { AssistRestoreActivity.start(ctx) }
                    ),
                    kit.createLayoutParams(bottom = 12)
                )
            }
            else -> {
                body.addView(
                    kit.createButton(if (trying) "Try again" else "Check again", primary = true, compact = false, onClick = {
                        polls = 0
                        render()
                    }),
                    kit.createLayoutParams(bottom = 12)
                )
            }
        }

        // The banner's tone follows testOk from the last result, with the success tone on a pass
        // and the warning tone otherwise.
        testLine?.let {
            body.addView(ToneBanner(ctx, if (testOk) Tone.Success else Tone.Warning, it), kit.createLayoutParams(bottom = 8))
        }

        // Steps for this phone, one action per line.
        body.addView(
            kit.createLinkRow(
                if (showSteps) "Hide the steps for my phone brand" else "Steps for my phone brand",
                onClick = { showSteps = !showSteps; render() }
            ),
            kit.createLayoutParams(bottom = 8)
        )
        if (showSteps) {
            // brandSteps runs on every render while the steps are shown, so ROM detection repeats
            // on each redraw.
            val (intro, steps) = brandSteps(ctx)
            body.addView(kit.createFootnote(intro, kit.colors.muted), kit.createLayoutParams(bottom = 4))
            for ((n, step) in steps.withIndex()) {
                // withIndex counts from 0, so n + 1 numbers the steps from 1.
                body.addView(kit.createFootnote("${n + 1}.  $step", kit.colors.muted))
            }
            body.addView(
                kit.createFootnote(
                    "Android asks you to confirm. If your phone shows the screen under Voice input, choose Quick Capture there. You can switch back to another assistant at any time.",
                    kit.colors.muted
                )
            )
            body.addView(
                kit.createButton("Android settings", primary = false, compact = false, onClick = { openAssistSettings(ctx) }),
                kit.createLayoutParams(bottom = 8)
            )
            body.addView(
                kit.createButton("Check again", primary = false, compact = false, onClick = {
                    polls = 0
                    render()
                }),
                kit.createLayoutParams(bottom = 8)
            )
        }

        // Offers a test outside the ready state when the status reports that capture is possible.
        // The ready branch already has its own test button, and the testing flag hides this one
        // while a test runs.
        if (!ready && st.canCapture && !testing) {
            body.addView(
                kit.createButton("Test now", primary = false, compact = false, onClick = { runTest() }),
                kit.createLayoutParams(bottom = 8)
            )
        }

        // Side rail, when it is not running.
        if (!OverlayService.isRunning()) {
            body.addView(
                kit.createFootnote("The side rail is off. It needs \"Display over other apps\".", kit.colors.muted),
                kit.createLayoutParams(bottom = 12)
            )
            // Without the overlay permission, the button only opens the system permission screen
            // for this package, and onShow redraws when the user returns. NEW_TASK lets the start
            // work from a non-activity context. With the permission, it starts the service, and
            // the redraw checks OverlayService.isRunning again to decide whether this row stays.
            body.addView(
                kit.createButton("Start +", primary = false, compact = false, onClick = {
                    if (!Settings.canDrawOverlays(ctx)) {
                        ctx.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:${ctx.packageName}")
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } else {
                        ctx.startForegroundService(Intent(ctx, OverlayService::class.java))
                        host.setTitle("The side rail is on.")
                        render()
                    }
                }),
                kit.createLayoutParams(bottom = 4)
            )
        }

        // Advanced stays hidden until asked for.
        body.addView(
            kit.createLinkRow(if (showAdvanced) "Hide advanced" else "Advanced", onClick = {
                showAdvanced = !showAdvanced
                render()
            }),
            kit.createLayoutParams(bottom = 12)
        )

        // The mode is read once per render, and each row compares itself with that value for its
        // dot, bold label and spoken state.
        if (showAdvanced) {
            kit.addHeader(body, "Capture mode")
            val mode = AssistPrefs.mode(ctx)
            // One row per CaptureMode constant, in declaration order.
            for (m in CaptureMode.values()) {
                val row = kit.createRow()
                // The 56 dp minimum height and the clickable and focusable flags give each row a
                // full-size touch target that keyboards and screen readers can reach.
                row.minimumHeight = kit.dp(56)
                row.setPadding(kit.dp(8), kit.dp(6), kit.dp(8), kit.dp(6))
                row.isClickable = true
                row.isFocusable = true
                val dot = kit.createText(if (m == mode) "◉" else "○", 20f, if (m == mode) kit.colors.accent else kit.colors.muted, false)
                dot.setPadding(0, 0, kit.dp(12), 0)
                row.addView(dot)
                val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                col.addView(kit.createText(m.label, 15f, kit.colors.text, m == mode))
                col.addView(kit.createFootnote(m.help, kit.colors.muted))
                row.addView(col, kit.createLayoutParams(0, weight = 1f))
                // The whole row is announced as one item: label, help and ". Selected" for the
                // current mode. The trailing if-expression adds an empty string for the others.
                row.contentDescription = m.label + ". " + m.help + if (m == mode) ". Selected" else ""
                // Does the same work as the companion's selectMode. The redraw is needed because
                // the switches below depend on the chosen mode.
                row.setOnClickListener {
                    AssistPrefs.setMode(ctx, m)
                    host.setTitle(m.label)
                    render()
                }
                body.addView(row)
            }

            // Screen sharing only: keep sharing on between captures or not.
            if (mode == CaptureMode.SCREEN_SHARING) {
                // Changing this switch redraws the page. The reminder switch below does not,
                // because nothing else on the page depends on it.
                body.addView(
                    kit.createSwitchPreference(
                        "Keep screen sharing on between captures",
                        "Faster, but Android keeps the recording icon on and it uses battery. Off = Android asks for each screenshot and sharing stops right after it.",
                        AssistPrefs.keepSharing(ctx),
                        onCheckedChange = {
                            AssistPrefs.setKeepSharing(ctx, it)
                            render()
                        }
                    )
                )
                body.addView(
                    kit.createFootnote(
                        "Screen sharing makes Android show \"start recording or casting?\" and keeps a recording icon on while it runs, which uses battery. \"Capture one screenshot, then stop\" asks Android each time and shuts sharing off right after the picture, so nothing runs while you do not use +.",
                        kit.colors.muted
                    )
                )
            }

            // Reminder when Android resets the assistant; not offered in
            // screen-sharing mode.
            if (mode != CaptureMode.SCREEN_SHARING) {
                body.addView(
                    kit.createSwitchPreference(
                        "Remind me if Android resets the assistant",
                        "Android forgets the choice after some updates or a force-stop. One quiet notification and a banner on Home tell you.",
                        AssistPrefs.watch(ctx),
                        onCheckedChange = { AssistPrefs.setWatch(ctx, it) }
                    )
                )
            }
            // Short notes on the limits.
            kit.addHeader(body, "Good to know")
            // Each entry of LIMITS becomes one bulleted footnote.
            for (line in LIMITS) body.addView(kit.createFootnote("•  " + line, kit.colors.muted))
        }
    }

    /**
     * The redraw before the request makes the button show "Testing…" and disabled while the
     * capture is pending; the callback hands its result to showTestResult.
     */
    private fun runTest() {
        testing = true
        testLine = null
        render()
        AssistCapture.request(host.context) { res -> showTestResult(res) }
    }

    /** A test capture's answer: the result line, the verified time on a pass, and the redraw. */
    private fun showTestResult(res: AssistResult) {
            testing = false
            // The screenshot is not shown on this page, so it is recycled at once; nothing after
            // this line may use res.screenshot.
            res.screenshot?.recycle()
            when (res.kind) {
                AssistKind.TEXT -> {
                    testOk = true
                    // A missing parse or missing text counts as 0 characters rather than failing.
                    val n = res.parsed?.text?.length ?: 0
                    testLine = "Works: read $n characters in ${res.timings.totalMs} ms."
                }
                AssistKind.OCR_FALLBACK -> {
                    testOk = true
                    testLine = "Works with the picture only: " + res.problem
                }
                AssistKind.PROTECTED -> {
                    testOk = true
                    testLine = "Works: Android answered, and this screen is protected."
                }
                AssistKind.OWN_APP -> {
                    // Android answered, but this test only saw Quick
                    // Capture's own screen, which every capture ignores.
                    testOk = true
                    testLine = "Works: Android answered in ${res.timings.totalMs} ms. This test only saw Quick Capture's own screen, which it ignores on purpose. Try + on another app."
                }
                // Only these two kinds count as a failure; when no problem text is given, a
                // default message is used.
                AssistKind.TIMEOUT, AssistKind.NOT_READY -> {
                    testOk = false
                    testLine = "Test failed: " + (res.problem ?: "no answer from Android")
                }
            }
            // Every passing kind records the current time as the verification time; failures leave
            // the earlier value untouched.
            if (testOk) AssistPrefs.setVerified(host.context, System.currentTimeMillis())
            render()
    }

    private fun openAssistSettings(ctx: Context) {
        // null means nothing could be opened, so the page title carries the manual path. "voice
        // input" needs no message. Any other value gets the hint to choose Digital assistant app.
        when (AssistSetup.openSettings(ctx)) {
            null -> host.setTitle(
                "Could not open Android settings. Settings > Apps > Default apps > Digital assistant app > choose \"Odoo Quick Capture\" (on some phones: Settings > Apps > Choose default apps).")
            // The voice-input screen needs no extra hint.
            "voice input" -> Unit
            else -> host.setTitle("Choose \"Digital assistant app\" there.")
        }
    }

    companion object {
        // The screen's button and link actions under the names the Java task classes call
        // (SetupScreenTask, ValueTask, ContextScreenTask, DoneCallbackAdapter, AssistRunnable).
        @JvmStatic fun startTest(screen: AssistSetupScreen): Any = screen.runTest()
        @JvmStatic fun runTestNow(screen: AssistSetupScreen): Any = screen.runTest()
        /**
         * These mirror the Advanced and steps link rows: flip the flag, then rebuild.
         */
        @JvmStatic fun toggleAdvanced(screen: AssistSetupScreen): Any { screen.showAdvanced = !screen.showAdvanced; return screen.render() }
        @JvmStatic fun toggleSteps(screen: AssistSetupScreen): Any { screen.showSteps = !screen.showSteps; return screen.render() }
        @JvmStatic fun resetPollsAndRender(screen: AssistSetupScreen): Any { screen.polls = 0; return screen.render() }
        /**
         * Same as resetPollsAndRender, so both names restart the ten-step poll.
         */
        @JvmStatic fun restartPolling(screen: AssistSetupScreen): Any = resetPollsAndRender(screen)
        @JvmStatic fun navigateBack(host: Navigator): Any = host.back()
        @JvmStatic fun openRestore(ctx: Context): Any = AssistRestoreActivity.start(ctx)
        @JvmStatic fun openAssistSettings(ctx: Context, screen: AssistSetupScreen): Any = screen.openAssistSettings(ctx)
        @JvmStatic fun setWatchEnabled(ctx: Context, on: Boolean): Any = AssistPrefs.setWatch(ctx, on)
        @JvmStatic fun onTestResult(screen: AssistSetupScreen, res: AssistResult): Any = screen.showTestResult(res)
        /**
         * Reads body directly, so the screen must have been built first; the attach check matches
         * the guard on the delayed redraw.
         */
        @JvmStatic fun renderIfAttached(screen: AssistSetupScreen): Any = if (screen.body.isAttachedToWindow) screen.render() else Unit
        /** "Start +": the overlay permission screen first, else the side rail's service. */
        @JvmStatic fun startSideRail(ctx: Context, screen: AssistSetupScreen): Any {
            // Same two paths as the inline Start + button. When the permission is missing, it
            // returns after opening the permission screen, without starting the service or
            // redrawing.
            if (!Settings.canDrawOverlays(ctx)) return ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            ctx.startForegroundService(Intent(ctx, OverlayService::class.java))
            screen.host.setTitle("The side rail is on.")
            return screen.render()
        }

        /**
         * Listed under "Good to know" in the advanced section.
         */
        val LIMITS = listOf(
            "You choose the assistant once. Android has no way for an app to do it for you.",
            "Apps that mark a screen secure (banking, password managers) and apps that block assistants give nothing: Quick Capture says \"protected\" and captures nothing.",
            "Some apps show no text to assistants (games, some custom screens). Then the screenshot is read with OCR and the pop-up says so.",
            "Android's assistant switches \"Use text from screen\" and \"Use screenshot\" must stay on.",
            "Android can reset the choice by itself (after an update or a force-stop). Quick Capture notices and offers a one-tap fix; an app cannot set the assistant silently.",
            "Phone makers differ (Samsung, Xiaomi, Oppo): the Digital assistant app screen may be under Default apps or Voice input."
        )

        /**
         * Used when the ROM cannot be detected, or when a detected ROM has no assistant entry with
         * a path.
         */
        val GENERIC_STEPS = listOf(
            "Open Android Settings.",
            "Open Apps, then Default apps (some phones: Apps, then Choose default apps).",
            "Tap Digital assistant app (some phones: Voice input).",
            "Choose Odoo Quick Capture and confirm."
        )

        /** A capture-mode row's tap: keeps [mode], names it in the title and redraws [screen] (the toggles depend on it). */
        @JvmStatic
        fun selectMode(ctx: Context, mode: CaptureMode, screen: AssistSetupScreen, view: View) {
            // Same steps as the inline row listener.
            AssistPrefs.setMode(ctx, mode)
            screen.host.setTitle(mode.label)
            screen.render()
        }

        /** The steps that fit this phone's ROM; the generic steps if it is unknown. */
        fun brandSteps(ctx: Context): Pair<String, List<String>> {
            // Any exception while collecting device info or detecting the ROM becomes null, which
            // leads to the generic steps.
            val oem = runCatching { RomDetector.detect(DeviceUtils.collectDeviceInfo(ctx)) }.getOrNull()
            return if (oem == null) {
                "On your phone:" to GENERIC_STEPS
            } else {
                brandStepsFor(oem, ctx.packageName)
            }
        }

        /**
         * The path of the ROM's ASSISTANT entry; the generic steps when
         * there is none.
         */
        fun brandStepsFor(oem: OemInfo, pkg: String): Pair<String, List<String>> {
            // first throws when no entry has the ASSISTANT key; runCatching turns that into null,
            // and then into an empty list. Example: a detected family with no such entry still
            // gets the "On <family label>:" intro, followed by the four generic steps.
            val brand = oem.family.label
            val steps = runCatching {
                PermissionGuide.buildSteps(oem, pkg)
                    .first { it.key == HealthGuide.ASSISTANT }
                    .path
            }.getOrNull() ?: emptyList()
            return if (steps.isEmpty()) "On $brand:" to GENERIC_STEPS else "On $brand:" to steps
        }
    }
}
