/*
 * Builds a dark rounded banner from an optional tone icon, the message and an optional action
 * link, and adds it at the bottom of the root FrameLayout. It then posts a delayed dismiss on the
 * main-thread handler. When the root view is not a FrameLayout, a short Toast shows the message
 * instead and the action is dropped. showNeutral is the entry point without an action, and its
 * overload turns a nullable tone and a mask into the default tone.
 */
package app.ui3

import app.ui3.Animations.DECELERATE_INTERPOLATOR
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.calls.AssistUtils
import calls.DismissRunnable
import app.ui.ClickAction2
import app.util.DesignSettings
import app.util.DesignSettings.dpToPixels
import app.util.DesignSettings.dpToPixelsFloat
import app.util.HapticFeedback
import util.IconFactory
import app.util.LoadingViews

// Self-dismissing snackbar banner anchored to the bottom of the root view.
object SnackbarHelper {
    /**
     * Main-looper handler shared by every call. Each show posts its own dismiss runnable, and
     * nothing here removes callbacks, so earlier banners stay until their own delay ends.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    // Show a snackbar with optional action button and semantic-tinted left icon.
    fun show3(
        view: View, message: String, tone: Tone,
        actionLabel: String?, action: (() -> Unit)?,
    ) {
        val root = view.rootView as? FrameLayout ?: run {
            Toast.makeText(view.context, message, Toast.LENGTH_SHORT).show()
            return
        }
        val ctx = view.context
        val theme = DesignSettings.getThemeColorsFor(ctx)
        val isDark = theme.isDark

        val banner = AssistUtils.newGravityLayout(ctx, 0, 16).apply {
            // Both colours are dark grey, so the white message text reads in light and dark
            // themes.
            val bgColor = if (isDark) 0xFF3A3A3C.toInt() else 0xFF2C2C2E.toInt()
            background = createDefaultRoundedDrawable(ctx, bgColor, 8)
            elevation = dpToPixelsFloat(ctx, 4f)
            // The end padding shrinks to 4dp when an action label is given, leaving the gap to the
            // link's own 14dp padding.
            setPaddingRelative(dpToPixels(ctx, 16), dpToPixels(ctx, 12),
                dpToPixels(ctx, if (actionLabel != null) 4 else 16), dpToPixels(ctx, 12))
        }

        // Semantic tone left icon.
        if (tone != Tone.Neutral) {
            // Neutral gets no icon; each other tone gets its own icon, with a green, amber or red
            // tint and white for any unlisted tone.
            val iconSrc = LoadingViews.iconFor(tone)
            val tint = when (tone) {
                Tone.Success -> 0xFF30DB5B.toInt()
                Tone.Warning -> 0xFFFFB340.toInt()
                Tone.Danger -> 0xFFFF6482.toInt()
                else -> 0xFFFFFFFF.toInt()
            }
            val iconView = IconFactory.createIcon(ctx, iconSrc, tint, 20)
            banner.addView(iconView, LinearLayout.LayoutParams(dpToPixels(ctx, 20), dpToPixels(ctx, 20)).apply {
                marginEnd = dpToPixels(ctx, 10)
            })
        }

        // Message text.
        val textView = createStyledText(ctx, message, TextStyle2.Subhead, 0xFFFFFFFF.toInt())
        // Zero width with weight 1 lets the message take the space the icon and link leave.
        banner.addView(textView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // Action link button.
        if (actionLabel != null && action != null) {
            val linkView = TextView(ctx).apply {
                text = actionLabel
                applyStyle(this, TextStyle2.SubheadStrong,
                    if (isDark) theme.brand else 0xFFD1D1D6.toInt())
                gravity = Gravity.CENTER
                // A 48dp minimum height gives the link a full-size touch target inside the shorter
                // banner.
                minHeight = dpToPixels(ctx, 48)
                setPaddingRelative(dpToPixels(ctx, 14), 0,
                    dpToPixels(ctx, 14), 0)
                isClickable = true
                contentDescription = actionLabel
                isFocusable = true
                accessibilityDelegate = ButtonRoleDelegate()
                setOnClickListener(ClickAction2(action, 5))
            }
            banner.addView(linkView)
        }

        banner.contentDescription = message
        // The polite live region lets accessibility services announce the message without
        // interrupting.
        banner.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        val totalInsetB = dpToPixels(ctx, 16)
        val navBarHeight = dpToPixels(ctx, 24)
        val insets = root.rootWindowInsets
        val navInset = if (insets != null) {
            // From API 30 the system-bar inset is read through WindowInsets.Type; older releases
            // use the stable bottom inset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                insets.getInsets(WindowInsets.Type.systemBars()).bottom
            else @Suppress("DEPRECATION") insets.stableInsetBottom
        } else 0
        // Example: at 3x density with a 48px system-bar inset, the bottom margin is 72 + 48 =
        // 120px, and the side margins are 48px.
        lp.setMargins(totalInsetB, 0, totalInsetB, navBarHeight + navInset)
        root.addView(banner, lp)

        // Haptic feedback based on tone.
        when (tone) {
            // Only Success and Danger trigger haptics; Neutral and Warning stay silent.
            Tone.Success -> HapticFeedback.performConfirmHaptic(banner)
            Tone.Danger -> HapticFeedback.performToggleHaptic(banner)
            else -> {}
        }

        if (DesignSettings.isReduceMotion(ctx)) {
            banner.alpha = 1f
        } else {
            banner.alpha = 0f
            // The banner starts 16dp lower and fully transparent, then slides up while fading in
            // over 250 ms.
            banner.translationY = dpToPixelsFloat(ctx, 16)
            banner.animate().alpha(1f).translationY(0f).setDuration(250).setInterpolator(DECELERATE_INTERPOLATOR).start()
        }

        val dismiss = DismissRunnable(ctx, root, banner, 22)
        // The delay depends only on actionLabel, giving 5000 ms when it is set and 3000 ms
        // otherwise.
        val delay = if (actionLabel != null) 5000L else 3000L
        mainHandler.postDelayed(dismiss, delay)
    }

    // Convenience: show a snackbar without an action button; the tone defaults to Neutral.
    /** The compiled default-argument call form: [mask] bit 2 (or a null [tone]) means Neutral. */
    @JvmStatic fun showNeutral(view: View, message: String, tone: Tone?, mask: Int) =
        showNeutral(view, message, if (tone == null || mask and 4 != 0) Tone.Neutral else tone)

    /**
     * Kotlin callers can omit tone; show3 then gets no action label, so the 3000 ms delay applies.
     */
    @JvmStatic fun showNeutral(view: View, message: String, tone: Tone = Tone.Neutral) {
        show3(view, message, tone, null, null)
    }
}
