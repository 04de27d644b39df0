/*
 * Builds the home's compact side-rail status row and runs the action behind each setup step id.
 * buildAssistRow reads the setup status and the onboarding method, then takes one of three paths.
 * It shows sideRailRow with the overlay's real state, shows it switched off when the next step
 * concerns the bubble, or returns null so the full setup card is used. runSetupAction maps a step
 * id to a navigation, a permission request or a system settings screen.
 */
package app.util

import android.Manifest
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.Switch
import app.bubble.AssistantOverlayManager
import app.calls.AssistUtils
import app.calls.BubbleTask
import app.calls.CallOverlayManager
import app.calls.SimAction
import app.overlay.OverlayServiceHelper
import app.ui.AssistStatus2
import app.ui.AssistantRegistry
import app.ui.HostActions
import app.ui.SetupStep
import app.ui.Navigator
import app.ui.OnboardingTracker
import app.ui.PermissionUtils
import app.ui.OverlaySwitchListener
import app.ui.Page
import app.ui.PermissionChecker
import app.ui.SettingsIndex
import app.ui.SetupEnvironment
import app.ui.SetupMode
import app.ui.SetupScreen
import app.ui.StepStatus
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews

object SetupRows {
    /** The home top row's compact setup status (the side rail row); null shows the full setup card. */
    fun compactStatus(host: Navigator, actions: HostActions): LinearLayout? = buildAssistRow(host, actions)

    fun sideRailRow(host: Navigator, isRunning: Boolean, actions: HostActions): LinearLayout {
        val context = host.context
        val colors = themeColorsFor(context)
        val row = AssistUtils.newGravityLayout(context, 0, 16)
        // The rounded background is inset 6 dp at top and bottom, so the pill looks thinner than
        // the 44 dp row. It uses the soft accent while running and a muted surface otherwise.
        row.background = InsetDrawable(
            ThemedViews.roundedDrawable(
                context, if (isRunning) colors.accentSoft else colors.surfaceMuted, 99, 0, 24
            ),
            0, dpToPixels(context, 6), 0, dpToPixels(context, 6)
        )
        row.setPaddingRelative(dpToPixels(context, 12), 0, dpToPixels(context, 6), 0)
        row.minimumHeight = dpToPixels(context, 44)
        row.addView(
            TextStyles.createStyledText(
                context,
                if (isRunning) "Side rail on" else "Side rail off",
                TextStyle2.Footnote,
                if (isRunning) colors.accentText else colors.textSecondary
            )
        )
        val toggle = Switch(context)
        toggle.isChecked = isRunning
        toggle.scaleX = 0.8f
        toggle.scaleY = 0.8f
        toggle.contentDescription = "Side rail"
        // Toggling is handled by OverlaySwitchListener, which gets the context, the switch and the
        // host actions; this row only sets the initial state.
        toggle.setOnCheckedChangeListener(OverlaySwitchListener(context, toggle, actions))
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.marginStart = dpToPixels(context, 4)
        row.addView(toggle, params)
        row.contentDescription = if (isRunning) "Side rail is on" else "Side rail is off"
        return row
    }

    fun buildAssistRow(host: Navigator, actions: HostActions): LinearLayout? {
        val context = host.context
        val environment = ViewFactory.getConstants(context)
        val tracker = ViewFactory.getOnboardingStore(context)
        val status = AssistStatus2.buildStatus(environment, tracker.state.method)
        val overlayRunning = OverlayServiceHelper.isRunning()
        // Only the first pending step decides the case; with no steps, the name is null.
        val nextKey = status.steps.firstOrNull()?.name

        // For example, a status that is not ready and whose first step is "bubble" shows the row
        // switched off even if the overlay is running. A first step of "role", or no step at all,
        // returns null.
        return when {
            status.status == StepStatus.READY ->
                sideRailRow(host = host, isRunning = overlayRunning, actions = actions)

            nextKey != "bubble" && nextKey != "showbubble" -> null

            else -> sideRailRow(host = host, isRunning = false, actions = actions)
        }
    }

    @JvmStatic fun runSetupAction(
        host: Navigator,
        id: String,
        env: SetupEnvironment,
        m: OnboardingTracker
    ) {
        val context = host.context
        // Ids not listed here do nothing. For "bubble", the flag passed on is true only when the
        // app is not the default assistant and the onboarding method is SCREEN_SHARE; env must be
        // a PermissionChecker or the cast throws. For "company", the page comes from a function
        // stored under that key in SettingsIndex.index. When that entry is missing, is not a
        // function, or returns null, nothing is opened.
        when (id) {
            "role" -> host.navigateTo(SetupScreen(SetupStep.ROLE))
            "notifications" -> PermissionUtils.requestPermissionsOrSettings(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            )
            "overlay" -> context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            "screen" -> PermissionUtils.configureCapture(context, true)
            "bubble" -> PermissionUtils.configureCapture(
                context,
                !(env as PermissionChecker).isDefaultAssistant &&
                    m.state.method == SetupMode.SCREEN_SHARE,
            )
            "showbubble" -> {
                val appContext = context
                    ?: AppContext.context
                    ?: throw IllegalStateException("AppContext not initialised")
                AssistantOverlayManager.enableBubble(appContext, BubbleTask(appContext, 2))
            }
            "assistant" -> AssistantRegistry.provider.openSetup(context)
            "calls" -> CallOverlayManager.restart(context, true)
            "sim" -> host.navigateTo(SimAction(0))
            "odoo" -> host.navigateTo(SetupScreen(SetupStep.CONNECT))
            "company" -> ((SettingsIndex.index as Map<*, *>)["company"] as? (Any?) -> Any?)
                ?.invoke(host)?.let { host.navigateTo(it as Page) }
        }
    }

}
