/*
 * Manages two overlay windows for the capture service. One is a thin edge handle that stays on
 * screen while the rail is enabled. The other is a pop-out panel of up to five quick-action
 * buttons. updateOverlay is the entry point: it stores the latest ContextSettings, then creates,
 * repositions or removes the handle, and rebuilds an open panel when the side, height or items
 * change. showRail and hideRail swap between the two, making the handle invisible while the panel
 * is open. Both windows share gravity() and yOffset(), so they hug the same edge, and every view
 * is built from one cached themed context.
 */
package app.assist.state

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.odoo.sync.ContextSettings
import app.odoo.sync.RailItemKind
import app.odoo.sync.RailSide
import app.ui3.AccentColor
import app.ui3.AccessibilityDelegate
import app.ui3.AnimationType
import app.ui3.Animations
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.IconResolver
import app.util.IconViewFactory
import app.util.dpToPixels
import app.util.dpToPixelsFloat
import app.util.getThemeColorsFor
import app.util.getThemeKey
import app.util.isReduceMotion
import app.util.wrapWithTheme
import com.synoria.capture.service.OverlayService
import device.DeviceUtils
import overlay.AssistOverlay
import overlay.SideRailView
import overlay.Size
import app.media.UiHelpers

class OverlayPanel(svc: OverlayService, val windowManager: WindowManager, private val overlay: AssistOverlay) {
    private val service: OverlayService = svc
    private val handler = Handler(Looper.getMainLooper())
    /**
     * cacheKey records the theme key that localizedContext was built for, and themedContext
     * compares the two to decide whether the wrapper can be reused.
     */
    private var cacheKey = ""
    private var localizedContext: Context? = null
    private var overlayView: SideRailView? = null
    var params: WindowManager.LayoutParams? = null
    /**
     * Last settings passed to updateOverlay; its change checks compare against this value before
     * it is replaced.
     */
    var settings = ContextSettings()
    /**
     * Copy of the enabled flag from updateOverlay, and showRail refuses to open while it is false.
     */
    private var alsoDefault = false
    /**
     * Non-null from just before the panel window is added until hideRail starts closing it;
     * clearing it early lets showRail open again and makes a second hideRail do nothing.
     */
    private var railView: LinearLayout? = null

    /**
     * Returns the cached wrapper while the theme key is unchanged; after a theme switch the key
     * differs, so a fresh wrapper is built from the service and both cache fields are replaced
     * together.
     */
    fun themedContext(): Context {
        val themeKey = getThemeKey()
        val cached = localizedContext
        val base = if (themeKey == cacheKey) cached else null
        return base ?: wrapWithTheme(service).also {
            localizedContext = it
            cacheKey = themeKey
        }
    }

    /**
     * Reads the platform status_bar_height dimension; getIdentifier returns 0 when that resource
     * is absent, and then 24 dp converted through UiHelpers is used instead.
     */
    fun statusBarHeight(): Int {
        val context = themedContext()
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            val context2 = themedContext()
            context2.resources.getDimensionPixelSize(resourceId)
        } else {
            UiHelpers.dpToPx(themedContext(), 1, 24f).toInt()
        }
    }

    /**
     * Prefers the window size reported by DeviceUtils, truncated to whole pixels, and falls back
     * to the themed context's display metrics when that returns null.
     */
    fun screenSize(): Size {
        val size = DeviceUtils.getWindowSize(windowManager)
        return if (size != null) {
            Size(size.first.toInt(), size.second.toInt())
        } else {
            val metrics = themedContext().resources.displayMetrics
            Size(metrics.widthPixels, metrics.heightPixels)
        }
    }

    /**
     * 96 dp in pixels; updateOverlay uses it as the handle window's height, and both updateOverlay
     * and refreshLayout pass it to yOffset as that height.
     */
    fun railWidth(): Int {
        val context = themedContext()
        return UiHelpers.dpToPx(context, 1, 96f).toInt()
    }

    /**
     * Both windows anchor to the top, so y counts down from the top of the screen, on the start or
     * end edge chosen by settings.railSide.
     */
    private fun gravity(): Int {
        return if (settings.railSide == RailSide.LEFT) {
            Gravity.START or Gravity.TOP
        } else {
            Gravity.END or Gravity.TOP
        }
    }

    /**
     * Maps settings.railY onto the vertical span left after the status bar, the window's own
     * height and a 150 dp bottom margin; the span is clamped at zero, so an oversized window sits
     * just under the status bar. Example: screen 2000 px, status bar 60, height 300 and margin 450
     * give a travel of 1190, and railY 0.5 yields 60 + 595 = 655.
     */
    private fun yOffset(height: Int): Int {
        val screen = screenSize()
        val top = statusBarHeight()
        val context = themedContext()
        val bottomSafe = UiHelpers.dpToPx(context, 1, 150f).toInt()
        val travel = (screen.height - top - height - bottomSafe).coerceAtLeast(0)
        val byteWidth = top.toFloat()
        return (byteWidth + settings.railY * travel).toInt()
    }

    /**
     * Reapplies side and height to an existing handle and does nothing before the handle exists;
     * any failure from updateViewLayout is swallowed.
     */
    fun refreshLayout() {
        val overlayView = overlayView
        if (overlayView != null) {
            val layoutParams = params ?: return
            layoutParams.gravity = gravity()
            layoutParams.y = yOffset(railWidth())
            overlayView.invalidate()
            runCatching { windowManager.updateViewLayout(overlayView, layoutParams) }
        }
    }

    fun updateOverlay(next: ContextSettings, enabled: Boolean) {
        // The change flags are computed before settings is overwritten, because afterwards every
        // comparison would be equal.
        val sideChanged = next.railSide != settings.railSide
        val top = next.railY != settings.railY
        val topList = next.captureRailItems != settings.captureRailItems
        val changed = sideChanged || top || topList
        settings = next
        alsoDefault = enabled
        // With the rail off, the service disabled or overlay permission missing, both windows are
        // removed at once and the handle fields are cleared, so a later call starts over with a
        // new handle.
        if (!next.railOn || !enabled || !Settings.canDrawOverlays(service)) {
            hideRail(animated = false)
            this.overlayView?.let { runCatching { windowManager.removeView(it) } }
            this.overlayView = null
            params = null
            return
        }
        if (this.overlayView == null) {
            val view = SideRailView(this, themedContext())
            // The handle is 24 dp wide and railWidth() tall. It takes no focus and lets touches
            // outside it reach the apps below, and FLAG_SECURE keeps its contents out of
            // screenshots.
            val layoutParams = WindowManager.LayoutParams(
                UiHelpers.dpToPx(themedContext(), 1, 24f).toInt(),
                railWidth(),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_SECURE,
                -3
            )
            layoutParams.gravity = gravity()
            layoutParams.x = 0
            layoutParams.y = yOffset(railWidth())
            // The fields are set before addView so a failed add can roll them back; the service
            // then runs without a handle until the next updateOverlay.
            this.overlayView = view
            params = layoutParams
            // isForceDarkAllowed exists from API 29; turning it off stops the system's automatic
            // dark conversion from recoloring the themed views.
            if (Build.VERSION.SDK_INT >= 29) view.isForceDarkAllowed = false
            runCatching { windowManager.addView(view, layoutParams) }.onFailure {
                this.overlayView = null
                params = null
            }
        } else {
            // An existing handle is only touched when the side, height or item list changed. An
            // open panel is closed instantly and reopened, so it picks up the new items and edge.
            if (!changed) return
            refreshLayout()
            if (railView != null) {
                hideRail(animated = false)
                showRail()
            }
        }
    }

    /**
     * Opens only when no panel is open and the service is enabled, and shows at most the first
     * five configured items.
     */
    fun showRail() {
        if (railView != null || !alsoDefault) return
        val colors = settings.captureRailItems.take(5)
        val pair = screenSize()
        // Labels are shown only in portrait and with a moderate font scale
        val scale = pair.width <= pair.height && themedContext().resources.configuration.fontScale < 1.4f
        val themeColors = getThemeColorsFor(themedContext())
        // Labelled rows are 92 dp tall and icon-only rows 60 dp; this value also drives the window
        // height below.
        val itemHeight = dpToPixels(themedContext(), if (scale) 92 else 60)
        val linearLayout = LinearLayout(themedContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = ThemedViews.createDefaultRoundedDrawable(themedContext(), themeColors.background, 8, themeColors.stroke)
            elevation = themedContext().dpToPixelsFloat(8)
            // The 8 dp top and bottom padding is what the 16 dp added to the window height below
            // accounts for.
            val critPadding = dpToPixels(themedContext(), 6)
            val viewPadding = dpToPixels(themedContext(), 8)
            val p2 = dpToPixels(themedContext(), 6)
            val railPadding = dpToPixels(themedContext(), 8)
            setPaddingRelative(critPadding, viewPadding, p2, railPadding)
            contentDescription = "Quick icons"
            colors.forEach { item ->
                val themeColors2 = getThemeColorsFor(themedContext())
                val label = item.label
                val item2 = LinearLayout(themedContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    isClickable = true
                    isFocusable = true
                    // Each kind gets a fixed accent color; because this when is exhaustive, a new
                    // RailItemKind will not compile until it has a color here and an action below.
                    val color = when (item) {
                        RailItemKind.DATE -> AccentColor.Purple
                        RailItemKind.SAVE -> AccentColor.Green
                        RailItemKind.CAMERA -> AccentColor.Teal
                        RailItemKind.OCR -> AccentColor.Orange
                        RailItemKind.SHOW -> AccentColor.Blue
                        RailItemKind.SETTINGS -> AccentColor.Pink
                        RailItemKind.HIDE -> AccentColor.Gray
                    }
                    val label2 = FrameLayout(themedContext()).apply {
                        background = ThemedViews.createDefaultRoundedDrawable(themedContext(), color.accent, 99)
                        addView(IconViewFactory.createIcon(themedContext(), IconResolver.iconResourceByName(item.iconName), -1, 24), FrameLayout.LayoutParams(dpToPixels(themedContext(), 24), dpToPixels(themedContext(), 24), Gravity.CENTER))
                    }
                    addView(label2, LinearLayout.LayoutParams(dpToPixels(themedContext(), 48), dpToPixels(themedContext(), 48)))
                    if (scale) {
                        val textView = TextStyles.createStyledText(themedContext(), label, TextStyle2.Caption, themeColors2.text).apply {
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.END
                            gravity = Gravity.CENTER
                        }
                        addView(textView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPixels(themedContext(), 2) })
                    }
                    contentDescription = label
                    if (label != null) {
                        contentDescription = label
                    }
                    isFocusable = true
                    accessibilityDelegate = AccessibilityDelegate()
                    background = ThemedViews.createRippleDrawable(Color.TRANSPARENT, ThemedViews.getOverlayColor(themeColors2), 0, themedContext(), 16)
                    // Clicks call straight into the service, and nothing in this listener closes
                    // the panel.
                    setOnClickListener {
                        when (item) {
                            RailItemKind.CAMERA -> service.runCameraOcr()
                            RailItemKind.OCR -> service.runOcr()
                            RailItemKind.DATE -> service.runDate()
                            RailItemKind.SAVE -> service.runSave()
                            RailItemKind.SHOW -> service.runShow()
                            RailItemKind.SETTINGS -> service.runSettings()
                            RailItemKind.HIDE -> service.runHide()
                        }
                    }
                }
                // Item width follows label mode: 80 dp with labels, 60 dp without.
                addView(item2, LinearLayout.LayoutParams(dpToPixels(themedContext(), if (scale) 80 else 60), itemHeight))
            }
        }
        // FLAG_WATCH_OUTSIDE_TOUCH, set on the window below, delivers ACTION_OUTSIDE for taps
        // elsewhere, which closes the panel with animation; other events return false so the
        // buttons still receive them.
        linearLayout.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                hideRail(animated = true)
                true
            } else {
                false
            }
        }
        // The window is 96 dp wide with labels and 72 dp without; its height is 16 dp of padding
        // plus one row per item, so five labelled items give 16 + 5 × 92 = 476 dp.
        val dimensionPixels2 = dpToPixels(themedContext(), if (scale) 96 else 72)
        val dimensionPixels3 = colors.size * itemHeight
        val viewHeight = dpToPixels(themedContext(), 16) + dimensionPixels3
        val layoutParams = WindowManager.LayoutParams(
            dimensionPixels2,
            viewHeight,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            -3
        )
        layoutParams.gravity = gravity()
        // A 2 dp gap keeps the panel off the screen edge, and y is computed from the panel's own
        // height so it stays within the same travel range as the handle.
        layoutParams.x = dpToPixels(themedContext(), 2)
        layoutParams.y = yOffset(viewHeight)
        // railView is set before addView so the guard at the top already sees the panel as open; a
        // failed add clears it and returns before any animation runs.
        railView = linearLayout
        if (Build.VERSION.SDK_INT >= 29) {
            linearLayout.isForceDarkAllowed = false
        }
        runCatching { windowManager.addView(linearLayout, layoutParams) }.onFailure {
            railView = null
            return
        }
        // The sign makes offsets point toward the panel's edge, so the panel enters from 72 and
        // each row from 12 on that side.
        val noMotion = if (settings.railSide == RailSide.LEFT) -1f else 1f
        Animations.animateEnter(linearLayout, AnimationType.RAIL_OPEN, noMotion * 72f)
        // Rows are staggered 32 ms apart after a 40 ms base delay, so the third row (index 2)
        // starts at 104 ms; with reduced motion every row waits only 40 ms.
        val count = linearLayout.childCount
        (0 until count).forEach { index ->
            Animations.animateEnter(linearLayout.getChildAt(index), AnimationType.ROW_IN, noMotion * 12f, delayMs = (if (!isReduceMotion(themedContext()) && index < 8) index * 32L else 0L) + 40L)
        }
        // The handle is hidden rather than removed, so hideRail can show it again without
        // recreating its window.
        overlayView?.visibility = View.INVISIBLE
        linearLayout.announceForAccessibility("Quick icons")
    }

    /**
     * Clearing railView first makes a second call a no-op and lets showRail open a new panel while
     * the old one is still animating out. The handle reappears at once, and the animated path
     * removes the window only when the close animation ends.
     */
    fun hideRail(animated: Boolean) {
        val rail = railView ?: return
        railView = null
        overlayView?.visibility = View.VISIBLE
        if (animated) {
            val f = if (settings.railSide == RailSide.LEFT) -72f else 72f
            Animations.animateOut(rail, AnimationType.RAIL_CLOSE, f, onEnd = { runCatching { windowManager.removeView(rail) } })
            return
        }
        runCatching { windowManager.removeView(rail) }
    }

    /** The assistant overlay this rail belongs to. */
    val pushName: AssistOverlay get() = overlay
}
