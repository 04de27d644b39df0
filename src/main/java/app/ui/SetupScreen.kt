/*
 * Runs an in-app setup wizard as one page that redraws itself for whichever step `m.state.current`
 * names. build picks the starting step and creates a fixed frame: a top row with back, step dots
 * and close, a scrolling body, a divider and a footer. refresh then empties body and footer and
 * fills them through one add…Step method, so every step view is rebuilt on each render. goToStep
 * and nextStep change the stored step and call refresh with a slide direction. Fields such as
 * address, clipboardAddress and assistantWaitCount outlive renders, and build must run before any
 * refresh because the views are lateinit.
 */
package app.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import app.calls.CallOverlayManager
import app.calls.DispatchRunnable
import app.calls.NavAction
import app.capture.model.OdooAddress
import app.capture.model.SessionManager
import app.settings2.CaptureHub
import app.shortcut.SetupView
import app.ui3.AccentColor
import app.ui3.AccessibilityActionDelegate
import app.ui3.ActionButton
import app.ui3.Animations
import app.ui3.LabeledEditField
import app.ui3.PressScaleListener
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.StateFlag
import app.ui3.StepIndicatorView
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.ToneChipView
import app.ui3.ToneLayout
import app.ui3.ViewState
import app.util.ButtonFactory
import app.util.ChecklistBuilder
import app.util.ConnectionStatusProvider
import app.util.DesignSettings
import app.util.IconButtons
import app.util.IconViewFactory
import app.util.QuickCreateMenus
import com.synoria.capture.R
import com.synoria.capture.assist.AssistSetupScreen
import app.view.ViewUtils
import device.DeviceUtils
import kotlin.jvm.internal.Ref
import app.media.UiHelpers
import java.util.HashMap

/** The in-app setup wizard: connect, role, capture method, permissions, ready.
 *  Passing a [step] opens it directly on that step. */
class SetupScreen(val step: SetupStep?) : Page() {
    /**
     * Set in build; context, refresh and every step method read it, so none of them may run before
     * build.
     */
    lateinit var host: Navigator
    lateinit var m: OnboardingTracker
    lateinit var c: ThemeColors
    lateinit var root: FrameLayout
    lateinit var body: LinearLayout
    lateinit var scroll: ScrollView
    lateinit var footer: LinearLayout
    lateinit var dots: StepIndicatorView
    lateinit var back: ImageView
    /**
     * Address that fills the Connect field on the next render, ahead of the saved connection URL;
     * the clipboard auto-fill also writes it here.
     */
    var address = ""
    /**
     * The clipboard address that was auto-filled into the empty field; the "found on your
     * clipboard" banner shows only while the field text still equals it.
     */
    var clipboardAddress: String? = null
    /**
     * When true, the Connect step adds a paragraph under the link row on how to paste or share a
     * received link.
     */
    var showLinkTip = false
    /**
     * Poll counter for the Assistant card: 0 shows no waiting text; 1 to 10 show "Waiting…" and
     * schedule another check; 11 or more show the timeout text and a Try again button.
     */
    var assistantWaitCount = 0
    /**
     * Written by the role view's pick callback with the picked value, just before the shared role
     * action runs.
     */
    var note: String? = null
    var role: String? = null
    /** Whether each step was already complete at its last render, so a step that becomes
     *  complete while it is shown can say so and move on. */
    val stepDone = HashMap<SetupStep, Boolean>()
    /**
     * One instance, so onHide removes the same listener object that onShow added.
     */
    val modelListener = SetupListener(this, 0)

    /** Set by build, which has just rendered the step; the next onShow skips an identical refresh. */
    private var skipNextShow = false

    /**
     * Called once to create the page. It stores the host and loads the store and palette, then
     * settles on a start step. Next it builds the frame and renders that step without animation.
     * It ends by arming skipNextShow so the first onShow does not render again.
     */
    override fun build(host: Navigator): View {
        this.host = host
        m = ViewFactory.getOnboardingStore(host.context)
        c = DesignSettings.getPalette(host.context)
        if (!m.state.seen) m.update(MappingFunction(9))
        // An explicit step wins; otherwise resume where the user left off, or at the first
        // open step when READY was reached with steps still open.
        val start = step
        // Example: opened with step == null, the stored current step READY, two pending steps and
        // finished == false. The page resumes on the first pending step instead of READY.
        if (start != null) {
            m.update(LambdaDispatcher(2, start))
        } else {
            val status = ViewFactory.getConstants(host.context)
            var resume = m.state.current
            if (resume == SetupStep.READY && m.getPendingSteps(status).isNotEmpty() && !m.state.finished) {
                resume = m.getPendingSteps(status).first()
            }
            m.update(LambdaDispatcher(2, resume))
        }

        // The root holds a single full-size column; refresh only swaps the contents of body and
        // footer inside it, never the frame.
        root = FrameLayout(context).apply { setBackgroundColor(c.bg) }
        root.addView(column(), FrameLayout.LayoutParams(-1, -1))
        refresh(false, true)
        // The show that follows at once would build the step a second time (the role step's
        // reading view with it): it is skipped.
        skipNextShow = true
        return root
    }

    override fun getTitle(): String
        = "Setup"

    /**
     * Re-registers the listener on every show. It also re-renders, which builds a new
     * PermissionChecker, so ticks update after the user returns from Android settings.
     */
    override fun onShow() {
        SessionManager.addListener(modelListener)
        // The isInitialized check covers a show that arrives before build has created the views.
        if (this::root.isInitialized && !skipNextShow) refresh(false, true)
        skipNextShow = false
    }

    /**
     * Detaches the same listener instance that onShow added through SessionManager.
     */
    override fun onHide() { SessionManager.getStore().listeners.remove(modelListener) }

    /**
     * Builds the fixed layout: a 52dp top row, a scroll view with weight 1 that takes the leftover
     * height, a 1px stroke-coloured divider, then the footer. Because isFillViewport is set, short
     * step content still stretches to the full height.
     */
    private fun column(): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(topRow(), ThemedViews.linearParams(-1, DesignSettings.px(context, 52)))
            scroll = ScrollView(context).apply {
                isFillViewport = true
                overScrollMode = View.OVER_SCROLL_NEVER
            }
            body = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPaddingRelative(DesignSettings.px(context, 20), DesignSettings.px(context, 8),
                    DesignSettings.px(context, 20), DesignSettings.px(context, 24))
            }
            scroll.addView(body, ViewGroup.LayoutParams(-1, -2))
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(View(context).apply { setBackgroundColor(c.stroke) }, ThemedViews.linearParams(-1, 1))
            footer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPaddingRelative(DesignSettings.px(context, 20), DesignSettings.px(context, 12),
                    DesignSettings.px(context, 20), DesignSettings.px(context, 12))
                setBackgroundColor(c.bg)
            }
            addView(footer, ThemedViews.linearParams())
        }
    }

    /**
     * The back button goes at start, the step dots in the centre and close at end. The buttons are
     * 48dp square with a 4dp inset from the edges.
     */
    private fun topRow(): View = FrameLayout(context).apply {
        minimumHeight = DesignSettings.px(context, 52)
        back = IconButtons.button(context, R.drawable.ic_chevron_left, "Back", ActionDispatcher4(4, this@SetupScreen))
        addView(back, FrameLayout.LayoutParams(DesignSettings.px(context, 48), DesignSettings.px(context, 48),
            Gravity.START or Gravity.CENTER_VERTICAL).apply {
            marginStart = DesignSettings.px(context, 4)
        })
        // Four dots; refresh moves the highlight with setCurrent(step.ordinal).
        dots = StepIndicatorView(context, 4)
        addView(dots, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        addView(IconButtons.button(context, R.drawable.ic_close, "Close setup. Your progress is saved.",
            NavAction(host, 28)),
            FrameLayout.LayoutParams(DesignSettings.px(context, 48), DesignSettings.px(context, 48),
                Gravity.END or Gravity.CENTER_VERTICAL).apply {
                marginEnd = DesignSettings.px(context, 4)
            })
    }

    /**
     * Re-renders the current step. It reads fresh permission status, updates the dots and back
     * button, and rebuilds body and footer. For any step but READY it tracks completion; then it
     * may animate and finally announces the step. forward only sets the slide direction. A step
     * just completed posts a delayed action back to this page.
     */
    fun refresh(animate: Boolean, forward: Boolean) {
        val status = PermissionChecker(context)
        val step = m.state.current
        dots.setCurrent(step.ordinal)
        // INVISIBLE rather than GONE, so the back button keeps its slot on the first step.
        back.visibility = if (step == SetupStep.CONNECT) View.INVISIBLE else View.VISIBLE
        // Both containers are cleared before the step method runs, because each add…Step method
        // appends to them and would otherwise stack on the previous render.
        body.removeAllViews()
        footer.removeAllViews()
        when (step) {
            SetupStep.CONNECT -> addConnectStep(status)
            SetupStep.ROLE -> addRoleStep()
            SetupStep.METHOD -> addMethodStep(status)
            SetupStep.PERMISSIONS -> addPermissionsStep(status)
            SetupStep.READY -> addReadyStep(status)
        }
        // A step that is already complete says so at the top; one that became complete while
        // it was shown says it was detected and moves on after a short pause.
        if (step != SetupStep.READY) {
            // The "Done" banner goes in at index 0, above the header the step method has already
            // added.
            val done = m.isStepComplete(step, status)
            if (done) {
                body.addView(ToneBanner(context, Tone.Success, "Done",
                    if (stepDone[step] == false) "Detected. Moving on\u2026"
                    else "This step is finished."), 0,
                    ThemedViews.linearParams().apply {
                        bottomMargin = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt()
                    })
            }
            // stepDone starts empty, so a step already complete on its first render shows "This
            // step is finished." and stays put. Only a false-to-true change between two renders
            // shows "Detected. Moving on…" and posts the delayed action after 1200 ms.
            if (stepDone[step] == false && done) body.postDelayed(DispatchRunnable(this, 13, step), 1200)
            stepDone[step] = done
        }
        // Skipped under reduced motion; the scroll reset below also runs only when animating.
        if (animate && !DesignSettings.isReduceMotion(context)) {
            // Sign example: moving forward in a left-to-right layout gives +24 units, so the body
            // slides in from the right. Going back, or a right-to-left layout, flips the sign;
            // both together flip it twice, back to positive.
            val shift = DesignSettings.pxF(context, 24) * (if (forward) 1 else -1) *
                (if (root.layoutDirection == View.LAYOUT_DIRECTION_RTL) -1 else 1)
            body.alpha = 0f; body.translationX = shift
            body.animate().alpha(1f).translationX(0f).setDuration(250)
                .setInterpolator(Animations.interpolator).start()
            scroll.scrollTo(0, 0)
        }
        // READY is announced by title alone; every other step adds "Step n of 4" built from its
        // ordinal.
        body.announceForAccessibility(if (step == SetupStep.READY) step.title
            else "${step.title}. Step ${step.ordinal + 1} of 4")
    }

    /**
     * Jumps to any step and redraws with animation.
     */
    fun goToStep(step: SetupStep) {
        // A jump to the step already shown counts as forward, because equal ordinals pass the >=
        // test.
        val forward = step.ordinal >= m.state.current.ordinal
        m.update(LambdaDispatcher(2, step))
        refresh(true, forward)
    }

    /**
     * Advances the stored step through m.update, then always slides forward.
     */
    fun nextStep() {
        m.update(MappingFunction(6))
        refresh(true, true)
    }

    // --- Screen 1: Connect ----------------------------------------------------------------

    fun addConnectStep(status: PermissionChecker) {
        header(R.drawable.ic_cloud, stepLabel(SetupStep.CONNECT, null),
            "Connect your Odoo",
            "Quick Capture saves straight into your own Odoo. You log in on Odoo's own page, so this app never sees your password.")
        spacer(20)

        // Any failure reading settings is treated as "not connected", and the login form is shown.
        val connected = runCatching { SessionManager.getSettings() }.getOrNull()
        // The short "Connected" view appears only when the service is ready, sync is not flagged,
        // and settings were read. The return below then skips the address form.
        if (status.isServiceReady && !status.isSyncEnabled && connected != null) {
            body.addView(ToneBanner(context, Tone.Success, "Connected",
                connected.describeStatus() + "\n" + connected.baseUrl), ThemedViews.linearParams())
            body.addView(TextStyles.text(context, "You can change the account any time in Settings.",
                TextStyle2.Footnote, c.onSurfaceVariant), ThemedViews.linearParams().apply {
                topMargin = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 12f).toInt()
            })
            footer(ButtonFactory.primary(context, "Continue", null, ActionDispatcher4(0, this)), null, null)
            footer.addView(ButtonFactory.textButton(context, "Other account", null, ActionDispatcher4(1, this)),
                ThemedViews.linearParams().apply {
                    topMargin = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 4f).toInt()
                })
            return
        }
        // When sync is flagged, the form is still shown, but first comes a warning that the login
        // has expired.
        if (status.isSyncEnabled) {
            body.addView(ToneBanner(context, Tone.Warning, "Your Odoo login has expired",
                "Log in again to keep saving."), ThemedViews.linearParams())
            spacer(12)
        }

        // A failed or empty connection lookup becomes "", so the field falls back to the typed
        // address or the clipboard.
        val existingUrl = runCatching { SessionManager.getStore().getConnection()?.baseUrl }.getOrNull().orEmpty()
        val addressField = LabeledEditField(context, "Odoo address",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI).apply {
            edit.imeOptions = EditorInfo.IME_ACTION_GO or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            helper = "For example  yourcompany.odoo.com"
        }
        // Priority for the field: the address kept from an earlier render, then the saved
        // connection URL, then, only if still empty, the clipboard.
        if (address.isNotEmpty()) addressField.text = address
        else if (existingUrl.isNotEmpty()) addressField.text = existingUrl
        addressField.observeText(SetupListener(this, 1))
        body.addView(addressField, ThemedViews.linearParams())

        // An Odoo address on the clipboard fills an empty field; otherwise it is offered as a paste button.
        val clip = clipboardOdooUrl()
        // The clipboard value is written to the field, to address (so it survives re-renders) and
        // to clipboardAddress (for the banner test below).
        if (clip != null && addressField.text.isEmpty()) {
            addressField.text = clip; address = clip; clipboardAddress = clip
        }
        // Shows the banner, or else a Paste button when a clipboard address differs from the
        // field. If the clipboard matches text the user typed themselves, neither is added.
        if (clipboardAddress != null && addressField.text == clipboardAddress) {
            body.addView(ToneBanner(context, Tone.Info, "Address found on your clipboard",
                "We filled it in for you. Change it if it is not your Odoo."), ThemedViews.linearParams().apply {
                topMargin = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 12f).toInt()
            })
        } else if (clip != null && addressField.text != clip) {
            body.addView(ButtonFactory.secondary(context, "Paste  ${clip.removePrefix("https://")}", R.drawable.ic_copy,
                { addressField.text = clip }), ThemedViews.linearParams().apply {
                topMargin = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 12f).toInt()
            })
        }
        // Each row sits in its own RowGroupView, so the two appear as separate groups 16dp and
        // 12dp apart.
        val linkRow = SettingsRow(context, "I received an Odoo link", icon = R.drawable.ic_link,
            tint = AccentColor.Purple, accessory = StateFlag.INACTIVE, onClick = ActionDispatcher4(2, this))
        body.addView(RowGroupView(context).apply { addRow(linkRow) }, ThemedViews.linearParams().apply {
            topMargin = DesignSettings.px(context, 16)
        })
        body.addView(RowGroupView(context).apply {
            addRow(SettingsRow(host.context, "Try the demo", "A 60-second practice with sample data",
                icon = R.drawable.ic_play, tint = AccentColor.Green,
                accessory = StateFlag.INACTIVE, onClick = HostCallback(host, 24)))
        }, ThemedViews.linearParams().apply { topMargin = DesignSettings.px(context, 12) })
        // The tip is appended after both rows, so it appears below the demo row, not directly
        // under the link row.
        if (showLinkTip) {
            body.addView(TextStyles.text(context,
                "Copy the link from your message, come back here and tap Paste, or share the link to Quick Capture. We pick the address out of it. You do not need to type anything.",
                TextStyle2.Footnote, c.onSurfaceVariant).apply {
                setPaddingRelative(DesignSettings.px(context, 16), DesignSettings.px(context, 8),
                    DesignSettings.px(context, 16), 0)
            }, ThemedViews.linearParams())
        }
        body.addView(TextStyles.text(context,
            "Android does not let one app see where you are logged in elsewhere, so you log in once here. Your password manager can fill the form for you.",
            TextStyle2.Footnote, c.onSurfaceVariant).apply {
            setPaddingRelative(DesignSettings.px(context, 4), DesignSettings.px(context, 16),
                DesignSettings.px(context, 4), 0)
        }, ThemedViews.linearParams())

        // Login receives the field view itself, so the address is read at tap time, not at render
        // time. The "Not now" button passes a null secondary action into footer().
        footer(ButtonFactory.primary(context, "Log in", null, ActionTask2(this, 0, addressField)), "Not now", null)
        footer.addView(ButtonFactory.textButton(context, "Use API key", null, ActionDispatcher4(3, this)),
            ThemedViews.linearParams())
    }

    /** The Odoo address found in the clipboard's first item, or null if there is none. */
    private fun clipboardOdooUrl(): String? = runCatching {
        // The whole lookup is inside runCatching, so any exception from the clipboard service or
        // the parser yields null.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only item 0 is read; an empty clip or a missing item gives null text, which is parsed as
        // "".
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
        // Returns only the base URL of the match, so the field gets an address rather than the
        // full copied link.
        OdooAddress.findOdooUrl(text ?: "")?.baseUrl
    }.getOrNull()

    // --- Screen 2: Role -------------------------------------------------------------------

    fun addRoleStep() {
        header(R.drawable.ic_person, stepLabel(SetupStep.ROLE, "Optional"),
            "What do you create most?",
            "Pick it once: the pop-up and the side rail menu start with it. A role below only pre-selects it. Change it any time at the top of Settings.")
        spacer(20)
        CaptureHub.init(context)
        // The ObjectRef is handed to the click action before the row exists, so the action can
        // reach the row it belongs to once element is assigned.
        val pickRow = Ref.ObjectRef<SettingsRow>()
        // Shows the current role, or the default model name when no role is set.
        pickRow.element = SettingsRow(context, "I create most", value = role ?: QuickCreateMenus.getDefaultModelName(),
            icon = R.drawable.ic_plus, tint = AccentColor.Purple, accessory = StateFlag.INACTIVE,
            onClick = ActionTask2(pickRow, this, 2))
        body.addView(RowGroupView(context).apply { addRow(pickRow.element) }, ThemedViews.linearParams())
        spacer(12)
        body.addView(TextStyles.text(context, "Or start from your job", TextStyle2.SubheadStrong,
            c.onSurfaceVariant), ThemedViews.linearParams())
        // One action instance serves as the after-pick callback and as the separate handler given
        // to SetupView.
        val onRole = ActionDispatcher4(7, this)
        // The role view receives the footer as its button bar, so this step adds no footer buttons
        // of its own.
        body.addView(SetupView(host, false, { picked: String -> note = picked; onRole() }, onRole,
            buttonBar = footer), ThemedViews.linearParams())
    }

    // --- Universal header -----------------------------------------------------------------

    /** Every step begins alike: a tinted medallion, an eyebrow naming the step, a headline and one line of detail. */
    fun header(icon: Int, eyebrow: String, title: String, detail: String) {
        // A 64dp rounded accent tile with a 32dp centred icon.
        body.addView(FrameLayout(context).apply {
            background = ThemedViews.createDefaultRoundedDrawable(context, c.accentContainer, 16)
            addView(IconViewFactory.createIcon(context, icon, c.accentStrong, 32),
                FrameLayout.LayoutParams(DesignSettings.px(context, 32), DesignSettings.px(context, 32), Gravity.CENTER))
        }, ThemedViews.linearParams(DesignSettings.px(context, 64), DesignSettings.px(context, 64)))
        // The eyebrow is upper-cased here, so callers pass it in normal case, as stepLabel does.
        body.addView(TextStyles.text(context, eyebrow.uppercase(), TextStyle2.CaptionStrong,
            c.accentStrong), ThemedViews.linearParams().apply { topMargin = DesignSettings.px(context, 20) })
        // Marked as an accessibility heading so screen readers can jump between step titles.
        body.addView(TextStyles.text(context, title, TextStyle2.Title1, c.onSurface).apply {
            ViewUtils.setAccessibilityHeading(this, true)
        }, ThemedViews.linearParams().apply { topMargin = DesignSettings.px(context, 4) })
        body.addView(TextStyles.text(context, detail, TextStyle2.Body, c.onSurfaceVariant),
            ThemedViews.linearParams().apply { topMargin = DesignSettings.px(context, 8) })
    }

    // --- Screen 3: Interaction method -------------------------------------------------------

    fun addMethodStep(status: PermissionChecker) {
        header(R.drawable.ic_scan, stepLabel(SetupStep.METHOD, null),
            "How should + capture the screen?",
            "Pick one. You can change it any time in Settings.")
        spacer(20)

        // A stored method wins. With none stored, SCREEN_SHARE is preselected only when the
        // assistant provider is unavailable and the app is not already the default assistant;
        // otherwise ASSISTANT.
        val selected = m.state.method ?: if (!AssistantRegistry.provider.isAvailable(context) &&
            !status.isDefaultAssistant) SetupMode.SCREEN_SHARE else SetupMode.ASSISTANT

        val assistant = ToneLayout(context, paddingDp = 16)
        // The selected card gets an accent stroke 2 wide; the other gets the plain stroke 1 wide.
        assistant.background = ThemedViews.strokedDrawable(context, c.surface, 8,
            if (selected == SetupMode.ASSISTANT) c.accent else c.stroke,
            if (selected == SetupMode.ASSISTANT) 2f else 1f)
        val assistantHead = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        assistantHead.addView(IconViewFactory.createIcon(context, R.drawable.ic_sparkle, c.accentStrong, 24),
            LinearLayout.LayoutParams(DesignSettings.px(context, 24), DesignSettings.px(context, 24)).apply {
                marginEnd = DesignSettings.px(context, 10)
            })
        assistantHead.addView(TextStyles.text(context, "Assistant", TextStyle2.Title3, c.onSurface),
            LinearLayout.LayoutParams(0, -2, 1f))
        assistantHead.addView(ToneChipView(context, Tone.Accent, "Recommended", false))
        assistant.addView(assistantHead)
        assistant.addView(TextStyles.text(context, "One-time setup, no screen sharing", TextStyle2.SubheadStrong,
            c.onSurface), ThemedViews.linearParams().apply { topMargin = DesignSettings.px(context, 8) })
        assistant.addView(TextStyles.text(context, "Set Quick Capture as your phone's default assistant once. After " +
            "that, + captures exactly what is on screen: the text and a picture. No cast icon, no " +
            "pop-ups from Android, nothing running in the background.",
            TextStyle2.Subhead, c.onSurfaceVariant), ThemedViews.linearParams().apply {
            topMargin = DesignSettings.px(context, 4)
        })
        // Once the app is the default assistant, a success chip replaces the whole setup block:
        // the button, brand steps and polling.
        if (status.isDefaultAssistant) {
            assistant.addView(ToneChipView(context, Tone.Success, "Default assistant is set", true),
                ThemedViews.linearParams(-2, -2).apply { topMargin = DesignSettings.px(context, 12) })
        } else {
            // An extra urgent note when the provider is unavailable; the Set as assistant button
            // is still added after it.
            if (!AssistantRegistry.provider.isAvailable(context)) {
                assistant.addView(TextStyles.text(context,
                    "This version of the app does not include the assistant yet. Use screen sharing for now.",
                    TextStyle2.Footnote, c.urgent), ThemedViews.linearParams().apply {
                    topMargin = DesignSettings.px(context, 8)
                })
            }
            assistant.addView(ButtonFactory.primary(context, "Set as assistant", R.drawable.ic_check,
                ActionDispatcher4(10, this)), ThemedViews.linearParams().apply {
                topMargin = DesignSettings.px(context, 12)
            })
            assistant.addView(TextStyles.text(context,
                "Android asks \"Make Odoo Quick Capture your default assistant?\" - tap Set as " +
                "default. On some phones it opens Settings instead: follow the steps below, " +
                "then come back. This screen ticks by itself. If Android ever resets it, " +
                "Home shows a one-tap fix.",
                TextStyle2.Footnote, c.onSurfaceVariant), ThemedViews.linearParams().apply {
                topMargin = DesignSettings.px(context, 8)
            })
            // Step-by-step path to the default assistant setting for this phone's brand.
            val (brand, steps) = AssistSetupScreen.brandSteps(context)
            // The brand name and the numbered steps come from AssistSetupScreen.brandSteps for
            // this device.
            assistant.addView(TextStyles.text(context, "Steps for your phone. $brand",
                TextStyle2.SubheadStrong, c.onSurface), ThemedViews.linearParams().apply {
                topMargin = DesignSettings.px(context, 12)
            })
            // Steps are numbered from 1 with two spaces after the number.
            steps.forEachIndexed { i, s ->
                assistant.addView(TextStyles.text(context, "${i + 1}.  $s", TextStyle2.Footnote,
                    c.onSurfaceVariant), ThemedViews.linearParams().apply {
                    topMargin = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 3f).toInt()
                })
            }
            // While the assistant is chosen but not yet set, poll every 2 seconds for up to 20
            // seconds, then offer to try again.
            if (m.state.method == SetupMode.ASSISTANT && assistantWaitCount > 0) {
                // Trace: the count starts at 1 and each render while waiting raises it and posts a
                // check 2000 ms later. That makes ten checks, about 20 seconds, before a render
                // sees 11 and shows the timeout text and Try again. Polling only happens while the
                // stored method is ASSISTANT.
                val waiting = assistantWaitCount < 11
                assistant.addView(TextStyles.text(context,
                    if (waiting) "Waiting for Android to start the assistant\u2026"
                    else "Still not ready after 20 seconds. Selected text and Share work without it.",
                    TextStyle2.Footnote,
                    if (waiting) c.onSurfaceVariant else c.urgent), ThemedViews.linearParams().apply {
                    topMargin = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt()
                })
                if (waiting) {
                    // Incremented during rendering, so each scheduled check that re-renders the
                    // step advances the counter by one.
                    assistantWaitCount++
                    body.postDelayed(PostCheckRunnable(this, 1), 2000)
                } else {
                    assistant.addView(ButtonFactory.secondary(context, "Try again", null, ActionDispatcher4(11, this)),
                        ThemedViews.linearParams().apply {
                            topMargin = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt()
                        })
                }
            }
        }
        // The card announces itself as a radio button with this description; tapping it while
        // already selected does nothing.
        bindOption(assistant, "Assistant, recommended. One-time setup, no screen sharing.",
            selected == SetupMode.ASSISTANT, ActionDispatcher4(12, this))
        body.addView(assistant, ThemedViews.linearParams())

        val screenShare = ToneLayout(context, paddingDp = 16)
        // Same stroke rule as the Assistant card, with the test written the other way round.
        screenShare.background = ThemedViews.strokedDrawable(context, c.surface, 8,
            if (selected == SetupMode.SCREEN_SHARE) c.accent else c.stroke,
            if (selected != SetupMode.SCREEN_SHARE) 1f else 2f)
        val screenShareHead = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        screenShareHead.addView(IconViewFactory.createIcon(context, R.drawable.ic_mirror, c.onSurfaceVariant, 24),
            LinearLayout.LayoutParams(DesignSettings.px(context, 24), DesignSettings.px(context, 24)).apply {
                marginEnd = DesignSettings.px(context, 10)
            })
        screenShareHead.addView(TextStyles.text(context, "Screen sharing", TextStyle2.Title3, c.onSurface),
            LinearLayout.LayoutParams(0, -2, 1f))
        screenShareHead.addView(ToneChipView(context, Tone.Neutral, "Fallback", false))
        screenShare.addView(screenShareHead)
        screenShare.addView(TextStyles.text(context,
            "Only if the assistant is not available on your phone. Android shows \"start recording?\" " +
            "and a recording icon, which uses battery. Quick Capture asks for ONE screenshot at a " +
            "time and stops sharing right after it (change this in Settings > Capture). Nothing is " +
            "captured until you tap Find Records.",
            TextStyle2.Subhead, c.onSurfaceVariant), ThemedViews.linearParams().apply {
            topMargin = DesignSettings.px(context, 8)
        })
        bindOption(screenShare,
            "Screen sharing, fallback. Android asks for permission each time a capture session starts.",
            selected == SetupMode.SCREEN_SHARE, ActionDispatcher4(13, this))
        body.addView(screenShare, ThemedViews.linearParams().apply { topMargin = DesignSettings.px(context, 12) })

        // Runs on each render of this step while the app is the default assistant, and writes
        // ASSISTANT as the stored method.
        if (status.isDefaultAssistant) m.updateMethod(SetupMode.ASSISTANT)
        // Continue stores the `selected` value captured when this step was rendered, then advances
        // with nextStep.
        footer(ButtonFactory.primary(context, "Continue", null) { m.updateMethod(selected); nextStep() }, null, null)
    }

    // --- Screen 4: Permissions -------------------------------------------------------------

    fun addPermissionsStep(status: PermissionChecker) {
        header(R.drawable.ic_lock, stepLabel(SetupStep.PERMISSIONS, null),
            "Permissions",
            "Only what the side rail needs. Each one says why.")
        spacer(20)

        // Four fixed items. The keys "overlay", "notifications", "calendar" and "calls" must match
        // the when branches below and in requestPermission.
        val items = buildList {
            add(PermissionItem("overlay", "Display over other apps",
                "Shows the side rail on top of the app you are using. Nothing is read " +
                    "until you tap it.",
                "Allow", Settings.canDrawOverlays(context), false))
            add(PermissionItem("notifications", "Notifications",
                "Tells you when a save finished or is waiting for the internet, and " +
                    "keeps the side rail running.",
                "Allow", DeviceUtils.canPostNotifications(context), false))
            add(PermissionItem("calendar", "Calendar",
                "Lets you put a meeting or follow-up in your phone's calendar. Only " +
                    "events you create here are written.",
                "Allow", status.hasCalendarPermissions, true))
            // Call cards count as on only when the required permissions are held and the contact
            // store reports enabled; a failed read counts as off.
            val callCardsOn = if (status.hasRequiredPermissions) {
                runCatching { CallOverlayManager.getContactStore(context).getSettings().enabled }.getOrDefault(false)
            } else false
            add(PermissionItem("calls", "Call cards",
                "Shows who is calling from Odoo and asks for the next step when the " +
                    "call ends. One tap here also asks Android for Phone and Call log " +
                    "access. Numbers stay on this phone and in your Odoo.",
                "Turn on", callCardsOn, true))
        }

        // The group footer text always shows, below all four rows.
        val group = RowGroupView(context,
            footer = "You can change any of these later in Settings > Setup guide, or in Android's app settings.")
        for (item in items) {
            // "calls" has no branch of its own and takes the else case, the phone icon.
            val (icon, tint) = when (item.key) {
                "notifications" -> R.drawable.ic_bell to AccentColor.Red
                "calendar" -> R.drawable.ic_calendar to AccentColor.Orange
                "overlay" -> R.drawable.ic_plus to AccentColor.Purple
                else -> R.drawable.ic_phone to AccentColor.Green
            }
            // A granted item shows an "On" chip and its row has no click action. An ungranted one
            // shows a 48dp-high action button, and its row is clickable too, with another
            // StringActionTask.
            val tail: ViewState = if (item.granted) ViewState(ToneChipView(context, Tone.Success, "On", true))
            else ViewState(ButtonFactory.secondary(context, item.actionLabel, null, StringActionTask(this, item, 0)).apply {
                minimumHeight = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 48f).toInt()
            })
            group.addRow(SettingsRow(context, item.title, item.rationale, icon = icon, tint = tint,
                accessory = tail, onClick = if (item.granted) null else StringActionTask(this, item, 1)))
        }
        body.addView(group, ThemedViews.linearParams())
        // Both calendar and calls are built with optional set to true, so this note is added on
        // every render of the list above.
        if (items.any { it.optional }) {
            body.addView(TextStyles.text(context, "Calendar and Phone calls are optional.",
                TextStyle2.Footnote, c.onSurfaceVariant).apply {
                setPaddingRelative(UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 16f).toInt(),
                    UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt(), 0, 0)
            }, ThemedViews.linearParams())
        }
        // "Not now" is offered only while at least one item is not granted.
        footer(ButtonFactory.primary(context, "Continue", null, ActionDispatcher4(9, this)),
            if (items.any { !it.granted }) "Not now" else null, null)
    }

    /**
     * Unknown keys fall through the when and do nothing. Overlay opens Android's per-app overlay
     * setting through a package: URI, with FLAG_ACTIVITY_NEW_TASK so it can start from a context
     * that is not an Activity. Calendar asks for read and write together, and calls goes through
     * CallOverlayManager.restart instead of a direct permission request.
     */
    fun requestPermission(key: String) { when (key) {
        "overlay" -> context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + context.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        "calendar" -> PermissionUtils.requestPermissionsOrSettings(context, Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR)
        "calls" -> CallOverlayManager.restart(context, true)
        "notifications" -> PermissionUtils.requestPermissionsOrSettings(context, Manifest.permission.POST_NOTIFICATIONS)
    } }

    // --- Screen 5: Ready (with the real preview) -------------------------------------------

    fun addReadyStep(status: PermissionChecker) {
        // Pending steps drive the summary text; they are read once, at render time.
        val missing = m.getPendingSteps(status)
        body.addView(FrameLayout(context).apply {
            background = ThemedViews.createDefaultRoundedDrawable(context, c.successContainer, 16)
            addView(IconViewFactory.createIcon(context, R.drawable.ic_check, c.success, 32),
                FrameLayout.LayoutParams(DesignSettings.px(context, 32), DesignSettings.px(context, 32), Gravity.CENTER))
        }, ThemedViews.linearParams(DesignSettings.px(context, 64), DesignSettings.px(context, 64)))
        body.addView(TextStyles.text(context, "You're ready", TextStyle2.Title1, c.onSurface).apply {
            ViewUtils.setAccessibilityHeading(this, true)
        }, ThemedViews.linearParams().apply { topMargin = DesignSettings.px(context, 20) })
        // Example: missing is CONNECT and PERMISSIONS (size 2), giving "1 other thing is left;
        // finish it later". With size 3 the text reads "2 other things are left … finish them".
        // Without CONNECT and size 1, it reads "1 thing is left … finish it".
        val summary = if (missing.isEmpty()) "Open any app, tap Find Records and Quick Capture does the rest."
            else if (SetupStep.CONNECT in missing) "Connect your Odoo below, then you can save. ${missing.size - 1} other thing${if (missing.size == 2) " is" else "s are"} left; finish ${if (missing.size == 2) "it" else "them"} later from Home."
            else "Everything essential works. ${missing.size} thing${if (missing.size <= 1) " is" else "s are"} left, and you can finish ${if (missing.size <= 1) "it" else "them"} later from Home."
        body.addView(TextStyles.text(context, summary, TextStyle2.Body, c.onSurfaceVariant),
            ThemedViews.linearParams().apply { topMargin = DesignSettings.px(context, 8) })

        // A live preview of the side rail, fixed at 190dp high.
        body.addView(PlusButtonPreview(context),
            ThemedViews.linearParams(-1, DesignSettings.px(context, 190)).apply {
                topMargin = DesignSettings.px(context, 20)
            })
        body.addView(TextStyles.text(context,
            "This is how the side rail looks on top of another app. Drag it to try; " +
                "you can move the real one anywhere.",
            TextStyle2.Footnote, c.onSurfaceVariant).apply {
            setPaddingRelative(DesignSettings.px(context, 4), DesignSettings.px(context, 8),
                DesignSettings.px(context, 4), 0)
        }, ThemedViews.linearParams())

        // If the workspace state cannot be read, the role counts as resolved (default true), so
        // that item is not reported as open.
        val roleResolved = runCatching {
            val state = CaptureHub.getSession().getWorkspaceState()
            state.roleAsked || state.roleAuto.isNotEmpty()
        }.getOrDefault(true)
        // The checklist falls back to ASSISTANT as the method when none is stored, matching the
        // default of the method step.
        val checklist = ChecklistBuilder.buildChecklist(status, m.state.method ?: SetupMode.ASSISTANT,
            ConnectionStatusProvider.status(), roleResolved, false)
        body.addView(ChecklistBuilder.buildChecklistRows(host, checklist, status, m, o5.l_2 { SetupListener(this, 2)(it) }, o5.a_2 { ActionDispatcher4(5, this)() }),
            ThemedViews.linearParams().apply {
                topMargin = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 20f).toInt()
            })
        // "Try it" receives the status read for this render. "Go to Home" goes through footer(),
        // which wraps its action.
        footer(ButtonFactory.primary(context, "Try it", R.drawable.ic_play, ActionTask2(this, 1, status)),
            "Go to Home", ActionDispatcher4(6, this))
    }

    // --- Shared bits ------------------------------------------------------------------------

    val context: Context get() = host.context

    /**
     * Adds an empty view 1px wide and dp tall to the body as vertical space.
     */
    fun spacer(dp: Int) {
        body.addView(View(context), ThemedViews.linearParams(1,
            UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, dp.toFloat()).toInt()))
    }

    /**
     * Adds the primary button full width. When a label is given, a text button follows 4dp below
     * and runs secondaryAction through ActionTask2; that action may be null.
     */
    internal fun footer(primary: ActionButton, secondaryLabel: String?, secondaryAction: ActionDispatcher4?) {
        footer.addView(primary, ThemedViews.linearParams())
        if (secondaryLabel != null) {
            footer.addView(ButtonFactory.textButton(context, secondaryLabel, null,
                ActionTask2(secondaryAction, this, 3)), ThemedViews.linearParams().apply {
                topMargin = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 4f).toInt()
            })
        }
    }

    companion object {
        /** Makes a method card act as a radio button: selectable, announced with its state, with press feedback. */
        fun bindOption(card: ToneLayout, description: String, selected: Boolean, onSelect: () -> Unit) {
            card.isClickable = true
            card.isFocusable = true
            // The checked state is fixed when the card is built; a new selection only shows after
            // the step re-renders.
            val checked = { selected }
            card.contentDescription = description
            card.isFocusable = true
            // The delegate reports the card as a RadioButton so accessibility services announce it
            // as a choice with its checked state.
            card.accessibilityDelegate = AccessibilityActionDelegate("android.widget.RadioButton", 0, checked)
            card.setOnTouchListener(PressScaleListener(0.99f))
            // Taps on the card that is already selected are ignored, so the select action runs
            // only on a change.
            card.setOnClickListener { if (!selected) onSelect() }
        }

        /**
         * Builds the eyebrow text from the step's ordinal. Example: ordinal 1 with suffix
         * "Optional" gives "Step 2 of 4 · Optional"; a null suffix gives just "Step 2 of 4".
         */
        fun stepLabel(s: SetupStep, suffix: String?): String {
            val n = s.ordinal + 1
            return "Step $n of 4" + (suffix?.let { " · $it" } ?: "")
        }
    }
}
