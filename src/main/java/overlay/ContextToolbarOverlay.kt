/*
 * Shows a floating panel as a system overlay window, sizes it by the current bubble layout, keeps
 * it inside the usable screen area and lets the user drag it, saving the position in dp.
 * refreshOverlay blocks re-entry and calls showOverlay. That removes the window when the panel is
 * dismissed, paused, hidden or lacks overlay permission. Otherwise it builds the ContextPanelView
 * once, re-renders only when a hash of its inputs changes, attaches, lays out and arms the
 * auto-hide timer. A drag runs beginDrag, then moveBy, then finishDrag, and a non-null dragStart
 * holds off rendering and auto-hide meanwhile. Timers run on the main-looper handler, and stage
 * moves run on a single-thread executor.
 */
package overlay

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import app.calls.TextNormalizer
import app.calls.CompatApi
import app.calls.DispatchReference
import app.calls.NamedThreadFactory
import app.calls.PhoneNumbers
import app.calls.UiTask
import app.calls.WindowInsetsHelper
import app.odoo.sync.ActionResult
import app.odoo.sync.BubbleState
import app.odoo.sync.ContextManager
import app.odoo.sync.ContextSettings
import app.odoo.sync.CtxRecord
import app.odoo.sync.PanelState
import app.odoo.sync.RailSide
import app.odoo.sync.ScanTrigger
import app.odoo.sync.StageOption
import app.ui.ChatterPanel
import app.ui3.AnimationType
import app.ui3.animateEnter
import app.util.DimensionUtils
import app.util.ResourceUtils
import com.synoria.capture.service.OverlayService
import device.DeviceUtils
import device.InsetsListener
import java.util.Objects
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import units.DisplayUnits

class ContextToolbarOverlay(
    svc: OverlayService,
    val windowManager: WindowManager,
    val host: AssistOverlay,
) {
    val service: Service = svc
    var themedContext: ContextThemeWrapper? = null
    var overlayView: ContextPanelView? = null
    var layoutParams: WindowManager.LayoutParams? = null
    /**
     * True only after windowManager.addView succeeded; removeView and updateViewLayout are skipped
     * while it is false.
     */
    var attached = false
    /**
     * Window position when the drag began; moveBy offsets from it. While it is non-null,
     * showOverlay returns early and scheduleAutoHide does nothing.
     */
    var dragStart: ToolbarPoint? = null
    /**
     * Set by moveBy so that finishDrag saves a position only when the panel actually moved.
     */
    var dragMoved = false
    @JvmField
    var dismissed = false
    @set:JvmName("putPaused") var paused = false
    /**
     * Re-entry guard for refreshOverlay: a refresh asked for while showOverlay is running is
     * dropped, not nested.
     */
    var rendering = false
    var source: String? = null
    /**
     * Hash of the inputs of the last render; resetting it to 0 makes the next showOverlay render
     * again.
     */
    var renderKey = 0
    /**
     * Config key taken when the view was built; showOverlay rebuilds the view when the current key
     * differs.
     */
    var layoutKey = 0
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    /** Where the section workers post their results (TaskRunnable 18/19): the main thread. */
    val view: Handler get() = handler
    var lastThemeKey = ""
    val state = PanelState()
    @JvmField val sessionHiding = state
    /**
     * Holds the dragged position in dp under x_dp and y_dp, so it converts back correctly after a
     * density change.
     */
    val prefs = svc.getSharedPreferences("context_toolbar_position", Context.MODE_PRIVATE)
    /**
     * Restored only when both keys exist. This initializer calls getThemedContext, which works
     * because themedContext and lastThemeKey are declared, and so initialized, above this line.
     */
    var saved: ToolbarPoint? = if (prefs.contains("x_dp") && prefs.contains("y_dp")) ToolbarPoint(
        DisplayUnits.applyDimension(getThemedContext(), 1, prefs.getFloat("x_dp", 0f)).toInt(),
        DisplayUnits.applyDimension(getThemedContext(), 1, prefs.getFloat("y_dp", 0f)).toInt()
    ) else null
    var config = ContextSettings()
    /**
     * One worker thread, so stage moves run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(7))

    val notifyRunnable = StateTicker(this, 0)
    val dragRunnable = StateTicker(this, 1)
    val scanning = StateTicker(this, 3)
    val finishRunnable = StateTicker(this, 2)
    /** Drops the linked source and redraws (StateTicker 1), when the link times out. */
    val linkTimeout = StateTicker(this, 1)
    /** The layout check (StateTicker 3) under the name the global-layout listener (LayoutListener) posts. */
    @JvmField val dismissTask: StateTicker = scanning

    /**
     * Seconds become milliseconds, e.g. collapseSec 5 gives timeoutMs 5000; the panel then redraws
     * with the new settings.
     */
    fun applySettings(c: ContextSettings) {
        config = c
        state.matchMode = c.autoShow
        state.timeoutMs = c.collapseSec * 1000L
        refreshOverlay()
    }

    /**
     * Keeps only digits and '+' from the normalized text, e.g. "+1 (555) 010-2000" becomes
     * "+15550102000", then URI-encodes it. ACTION_DIAL opens the dialer without placing a call.
     * NEW_TASK is needed to start an activity from a non-activity context, and a missing dialer
     * shows a message.
     */
    fun dialNumber(number: String) {
        val runtime = ContextManager
        val normalized = TextNormalizer.normalize(number)
        val digits = StringBuilder()
        for (ch in normalized) {
            if (Character.isDigit(ch) || ch == '+') digits.append(ch)
        }
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(digits.toString())))
        try {
            runtime.appCtx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            host.showMessage("No phone app found.")
        }
    }

    /** Moves [record] to [option]'s stage on the executor; [done] gets the outcome on the main looper. */
    fun moveStage(record: CtxRecord, option: StageOption, done: (ActionResult) -> Unit) {
        executor.execute(UiTask(this, record, option, done, 6))
    }

    /** The tallest the expanded panel may grow; DispatchReference case 4 holds the rule. */
    fun maxExpanded(): Int =
        DispatchReference(0, this, ContextToolbarOverlay::class.java, "maxExpanded", "maxExpanded()I", 0, 4)() as Int

    /**
     * Opens the record's chatter screen through the host, passing mode through unchanged.
     */
    fun submitRecord(r: CtxRecord, mode: Boolean) {
        host.showScreen(ChatterPanel(r.model, r.id, r.title, r.companyId, mode))
    }

    /**
     * Caches the themed wrapper and rebuilds it only when DimensionUtils reports a different theme
     * key, so a theme switch is picked up on the next call.
     */
    fun getThemedContext(): Context {
        val key = DimensionUtils.themeKey()
        var ctx = themedContext
        if (ctx != null && lastThemeKey != key) ctx = null
        if (ctx == null) {
            ctx = DimensionUtils.wrapWithTheme(service)
            themedContext = ctx
            lastThemeKey = key
        }
        return ctx
    }

    /**
     * Hash of font scale, density, primary theme color and theme key; a change in any of them
     * makes showOverlay rebuild the view.
     */
    fun computeConfigKey(): Int = Objects.hash(
        getThemedContext().resources.configuration.fontScale,
        getThemedContext().resources.configuration.densityDpi,
        DimensionUtils.getThemeColorsFor(getThemedContext()).primary,
        DimensionUtils.themeKey()
    )

    /**
     * Does nothing when no overlay service is running.
     */
    fun captureScreen(actionParent: String) {
        val service = AssistOverlay.overlayService ?: return
        service.captureFull(actionParent)
    }

    /**
     * Offsets are taken from dragStart, not the last position, and the result is clamped so the
     * panel stays inside the bounds. Example: bounds left 8, right 1072 and width 264 give maxX
     * 808, so start 700 plus delta 200 ends at 808. When the panel is wider than the bounds, maxX
     * falls back to left. saved is always updated so a later layoutOverlay keeps the dragged spot.
     */
    fun moveBy(deltaX: Int, deltaY: Int) {
        val start = dragStart ?: return
        val params = layoutParams ?: return
        val b = computeBounds()
        val bw = params.width.coerceAtLeast(0)
        val bh = params.height.coerceAtLeast(0)
        val nx = start.x + deltaX
        val ny = start.y + deltaY
        val maxX = (b.right - bw).let { if (it < b.left) b.left else it }
        val maxY = (b.bottom - bh).let { if (it < b.top) b.top else it }
        val cx = nx.coerceIn(b.left, maxX)
        val cy = ny.coerceIn(b.top, maxY)
        dragMoved = true
        saved = ToolbarPoint(cx, cy)
        if (params.x != cx || params.y != cy) {
            params.x = cx
            params.y = cy
            val view = overlayView
            if (view != null) {
                runCatching { windowManager.updateViewLayout(view, params) }
            }
        }
    }

    /**
     * Saves the position as pixels divided by density, e.g. 808 px at density 2.0 is stored as 404
     * dp. finishRunnable is removed before it is posted, so only one is ever pending.
     */
    fun finishDrag() {
        if (dragStart == null) return
        dragStart = null
        if (dragMoved) {
            val point = saved
            if (point != null) {
                val density = getThemedContext().resources.displayMetrics.density
                prefs.edit()
                    .putFloat("x_dp", point.x / density)
                    .putFloat("y_dp", point.y / density)
                    .apply()
            }
        }
        dragMoved = false
        state.lastSeen = System.currentTimeMillis()
        handler.removeCallbacks(finishRunnable)
        handler.post(finishRunnable)
    }

    /**
     * Cancels the pending auto-hide (notifyRunnable) so the panel cannot hide mid-drag. Without
     * layoutParams there is no window, so no drag starts.
     */
    fun beginDrag() {
        val params = layoutParams ?: return
        handler.removeCallbacks(notifyRunnable)
        dragStart = ToolbarPoint(params.x, params.y)
        dragMoved = false
        state.lastSeen = System.currentTimeMillis()
    }

    /**
     * Walks the layouts by ordinal: 0 to HIDDEN, 1 to COMPACT, 2 to EXPANDED, 3 to COMPACT. Any
     * other ordinal throws.
     */
    fun advanceState() {
        val now = System.currentTimeMillis()
        // Next layout by position of the current one in BubbleState.
        val next = when (state.layout.ordinal) {
            0 -> BubbleState.HIDDEN
            1 -> BubbleState.COMPACT
            2 -> BubbleState.EXPANDED
            3 -> BubbleState.COMPACT
            else -> throw NoWhenBranchMatchedException()
        }
        state.layout = next
        state.lastSeen = now
        refreshOverlay()
    }

    /**
     * Counts as user activity for auto-hide, then asks the host for a fresh read with the REFRESH
     * trigger.
     */
    fun requestRefresh() {
        state.lastSeen = System.currentTimeMillis()
        host.autoRead(ScanTrigger.REFRESH)
    }

    /**
     * Clears the render key and pending timers even when no view exists. Nulling layoutParams
     * makes the next layoutOverlay build new params. A failing removeView is ignored.
     */
    fun removeOverlay() {
        renderKey = 0
        handler.removeCallbacks(scanning)
        handler.removeCallbacks(finishRunnable)
        dragStart = null
        dragMoved = false
        val view = overlayView ?: return
        if (attached) {
            runCatching { windowManager.removeView(view) }
        }
        attached = false
        overlayView = null
        layoutParams = null
    }

    /** [refreshOverlay] under the bubble shortcut's name. */
    fun refresh() = refreshOverlay()

    /**
     * The finally block clears the flag even when showOverlay throws, so later refreshes are not
     * blocked.
     */
    fun refreshOverlay() {
        if (rendering) return
        rendering = true
        try {
            showOverlay()
        } finally {
            rendering = false
        }
    }

    /**
     * The pending auto-hide is cancelled first; scheduleAutoHide re-arms it at the end, so only
     * one timer stays queued.
     */
    fun showOverlay() {
        handler.removeCallbacks(notifyRunnable)
        val wantedLayout = state.effectiveLayout()
        if (dismissed || paused || wantedLayout == BubbleState.HIDDEN || !Settings.canDrawOverlays(service)) {
            removeOverlay()
            return
        }
        if (dragStart != null) return
        val snapshot = ContextManager.state
        // A changed font scale, density or theme throws away the old view so a new one is built
        // with the fresh themed context.
        if (overlayView != null && layoutKey != computeConfigKey()) removeOverlay()
        // The last term changes every minute, so a call in a new minute re-renders even when
        // nothing else changed.
        val newKey = Objects.hash(
            wantedLayout,
            snapshot.seq,
            snapshot.phase,
            snapshot.suggest,
            snapshot.via,
            snapshot.message,
            snapshot.snapshot?.asOf,
            snapshot.snapshot?.offline,
            state.pinned,
            source,
            config.showEmptyTypes,
            System.currentTimeMillis() / 60000L
        )
        var view = overlayView
        if (view == null) {
            // Gets a supplier for the height cap, so maxExpanded is read when the view asks for
            // it, not fixed here.
            view = ContextPanelView(
                getThemedContext(),
                this,
                { maxExpanded() },
                PanelCallback(this, 0)
            )
            overlayView = view
            renderKey = 0
            layoutKey = computeConfigKey()
            view.setOnApplyWindowInsetsListener(InsetsListener(1, this))
            // Every layout pass re-checks position and size, because rendered content can change
            // the measured height.
            view.viewTreeObserver.addOnGlobalLayoutListener { updateLayoutIfChanged() }
        }
        // Also renders when not attached, so a view whose addView failed is redrawn before the
        // retry.
        if (newKey != renderKey || !attached) {
            renderKey = newKey
            view.render(wantedLayout, snapshot, state.pinned, source)
        }
        if (!attached) {
            // Builds layoutParams before addView, which needs them.
            layoutOverlay()
            if (Build.VERSION.SDK_INT >= 29) CompatApi.disableForceDark(view)
            // A failed add leaves attached false, so the next showOverlay tries again.
            attached = runCatching { windowManager.addView(view, layoutParams) }.isSuccess
            if (attached) {
                view.pivotY = 0f
                // The pivot and the 40-pixel entry slide both come from the side the rail sits on.
                view.pivotX = if (config.railSide == RailSide.LEFT) 0f else view.width.toFloat()
                view.animateEnter(
                    AnimationType.CARD_IN,
                    if (config.railSide == RailSide.LEFT) -40f else 40f,
                    delayMs = 0L
                )
            }
        }
        updateLayoutIfChanged()
        scheduleAutoHide()
    }

    /**
     * Gives how long is left from lastSeen, never less than 0, plus 20 ms. Example: lastSeen
     * 10000, timeoutMs 5000, now 12000 gives 3000, so the timer fires after 3020 ms. Pinned
     * panels, active blockers and layouts other than COMPACT and EXPANDED get no timer. COMPACT
     * with timeoutMs 0 gets none either.
     */
    fun scheduleAutoHide() {
        if (dragStart != null) return
        val now = System.currentTimeMillis()
        val delay: Long? = when {
            state.pinned || state.blockers.isNotEmpty() -> null
            state.layout == BubbleState.COMPACT && state.timeoutMs > 0 -> {
                (state.lastSeen + state.timeoutMs - now).coerceAtLeast(0L)
            }
            state.layout == BubbleState.EXPANDED -> {
                (state.lastSeen + state.cacheMs - now).coerceAtLeast(0L)
            }
            else -> null
        }
        if (delay != null) handler.postDelayed(notifyRunnable, delay + 20L)
    }

    fun setPaused(p: Boolean) {
        paused = p
        refreshOverlay()
    }

    /**
     * Reuses existing params so position state carries over. NOT_FOCUSABLE and NOT_TOUCH_MODAL let
     * touches outside the panel reach the app beneath. FLAG_SECURE keeps the panel out of
     * screenshots.
     */
    fun layoutOverlay() {
        val view = overlayView ?: return
        val b = computeBounds()
        val params = layoutParams ?: WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_SECURE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).also { layoutParams = it }
        params.gravity = Gravity.TOP or Gravity.LEFT
        if (Build.VERSION.SDK_INT >= 30) WindowInsetsHelper.clearFitInsetsTypes(params)
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        val themedContext = getThemedContext()
        val layout = state.effectiveLayout()
        // Width in dp by position of the layout in BubbleState.
        val rawW = when (layout.ordinal) {
            1 -> 264
            3 -> 440
            else -> 320
        }
        var cw = DisplayUnits.applyDimension(themedContext, 1, rawW.toFloat()).toInt()
        val availableW = b.right - b.left
        // Capped to the available width and kept at least 1 px, so narrow screens still get a
        // valid window.
        cw = minOf(availableW, cw).coerceAtLeast(1)
        params.width = cw

        val widthSpec = View.MeasureSpec.makeMeasureSpec(cw, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(
            (b.bottom - b.top).coerceAtLeast(0),
            View.MeasureSpec.AT_MOST
        )
        // Height is measured up to the bounds' height, so the panel never asks to be taller than
        // the usable area.
        view.measure(widthSpec, heightSpec)
        val measuredHeight = view.measuredHeight
        params.height = measuredHeight.coerceAtLeast(1)

        // Without a saved drag position the panel is centered horizontally, at panelY or 64 dp
        // down, whichever is larger. Example: bounds width 1064 from left 8 and panel width 528
        // give x = 8 + 268 = 276.
        val desired = saved ?: ToolbarPoint(
            b.left + (((b.right - b.left).coerceAtLeast(0) - params.width) / 2),
            maxOf(config.panelY, DisplayUnits.applyDimension(getThemedContext(), 1, 64f).toInt()) + b.top,
        )
        val bw = params.width.coerceAtLeast(0)
        val bh = params.height.coerceAtLeast(0)
        val maxX = b.right - bw
        val safeMaxX = if (maxX < b.left) b.left else maxX
        val maxY = b.bottom - bh
        val safeMaxY = if (maxY < b.top) b.top else maxY
        val cpLeft = b.left
        val cpTop = b.top
        val cpRight = safeMaxX
        val cpBottom = safeMaxY
        // Clamps like moveBy, so a saved position from a larger screen or layout is pulled back
        // inside the bounds.
        val constrained = ToolbarPoint(
            desired.x.coerceIn(cpLeft, cpRight),
            desired.y.coerceIn(cpTop, cpBottom),
        )
        params.x = constrained.x
        params.y = constrained.y
    }

    /**
     * Calls updateViewLayout only when x, y, width or height changed. The global-layout listener
     * calls this method, and skipping unchanged updates keeps layout passes from triggering each
     * other.
     */
    fun updateLayoutIfChanged() {
        val before = layoutParams?.let { listOf(it.x, it.y, it.width, it.height) }
        layoutOverlay()
        val after = layoutParams
        if (after != null && attached) {
            if (before != listOf(after.x, after.y, after.width, after.height)) {
                val view = overlayView
                if (view != null) {
                    runCatching { windowManager.updateViewLayout(view, after) }
                }
            }
        }
    }

    /**
     * On API 30 and up, uses the window metrics' system-bar and cutout insets, taking the larger
     * of each and the IME inset. Without those, it uses the view's visible frame if that is
     * non-empty and fits the screen. Failing both, it uses the status- and navigation-bar height
     * resources. Last it adds an 8 dp margin, capped at half the width and height, so the bounds
     * never invert. Example: width 1080 with no side insets gives 8 to 1072.
     */
    fun computeBounds(): Bounds {
        val themedContext = getThemedContext()
        val view = overlayView
        val windowSize = DeviceUtils.getWindowSize(windowManager)
        val proxy = windowSize ?: Pair(themedContext.resources.displayMetrics.widthPixels, themedContext.resources.displayMetrics.heightPixels)
        val screenWidth = proxy.first
        val screenHeight = proxy.second
        var currentBounds: Bounds? = null
        if (Build.VERSION.SDK_INT >= 30) {
            currentBounds = try {
                val metrics = windowManager.currentWindowMetrics
                val windowInsets = metrics.windowInsets
                val insets = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                // The view's root insets show the keyboard as the panel sees it; before the view
                // is attached, the window metrics' insets are used instead.
                val bridge = view?.rootWindowInsets ?: windowInsets
                val ime = bridge.getInsets(WindowInsets.Type.ime())
                Bounds(
                    maxOf(insets.left, ime.left),
                    maxOf(insets.top, ime.top),
                    screenWidth - maxOf(insets.right, ime.right),
                    screenHeight - maxOf(insets.bottom, ime.bottom)
                )
            } catch (throwable: Throwable) {
                null
            }
        }
        val visibleFrame = Rect()
        if (currentBounds == null) {
            view?.getWindowVisibleDisplayFrame(visibleFrame)
        }
        if (currentBounds == null) {
            currentBounds = if (!visibleFrame.isEmpty && visibleFrame.width() <= screenWidth && visibleFrame.height() <= screenHeight) {
                Bounds(
                    if (visibleFrame.left > 0) visibleFrame.left else 0,
                    if (visibleFrame.top > 0) visibleFrame.top else 0,
                    minOf(screenWidth, visibleFrame.right),
                    minOf(screenHeight, visibleFrame.bottom)
                )
            } else {
                val left = 0
                val top = ResourceUtils.getDimensionPixelSize(themedContext, "status_bar_height")
                Bounds(
                    left,
                    top,
                    screenWidth,
                    screenHeight - ResourceUtils.getDimensionPixelSize(themedContext, "navigation_bar_height")
                )
            }
        }
        var bounds = currentBounds
        val left = bounds.left
        val top = bounds.top
        val right = bounds.right
        val bottom = bounds.bottom
        val margin = DisplayUnits.applyDimension(themedContext, 1, 8f).toInt()
            .coerceAtMost((right - left).coerceAtLeast(0) / 2)
            .coerceAtMost((bottom - top).coerceAtLeast(0) / 2)
        return Bounds(left + margin, top + margin, right - margin, bottom - margin)
    }

    /**
     * Uses the E.164 form when the parser provides one. If parsing fails or no app can open the
     * wa.me link, a message is shown instead.
     */
    fun openWhatsApp(number: String) {
        val runtime = ContextManager
        val digits = PhoneNumbers.parseNumber(number)?.let { it.e164 ?: if (it.indian) "91" + it.national else it.national }
        if (digits != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + digits))
            try {
                runtime.appCtx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (e: Exception) {
            }
        }
        host.showMessage("WhatsApp could not be opened.")
    }

    /** The panel's state ([state]), as the rail's item handler names it. */
    val session: PanelState get() = state

    /** Where the panel's short notes go: this overlay ([toast] shows them through [host]). */
    val messages: ContextToolbarOverlay get() = this

    /**
     * Sends the text to the host's message display; other code reaches it through [messages].
     */
    fun toast(message: String) = host.showMessage(message)
}
