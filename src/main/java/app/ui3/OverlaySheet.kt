/*
 * Puts a BottomSheetLayout in a full-screen application overlay window. attach builds the sheet,
 * wires scrim taps, close and drag-to-close, adds the container to the window manager and fades
 * the sheet in. detach slides the sheet out and then removes it. Built around a NestedScrollView,
 * the class forwards scroll and fling steps to the parents returned by getNestedParent. attached
 * guards both roles: attach and detach do nothing when already in the target state, and the scroll
 * methods do nothing unless it is true.
 */
package app.ui3

import app.ui3.Animations.STANDARD_INTERPOLATOR
import app.capture.actions.OverlayDismissTask
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewParent
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.NestedScrollingParent2
import androidx.core.view.NestedScrollingParent3
import androidx.core.widget.NestedScrollView
import app.calls.ActionClickListener
import app.calls.ClipCompat
import app.calls.CompatApi
import app.calls.ValueSupplier
import app.ui.WindowInsetsPadder
import app.util.DesignSettings

// Shows a BottomSheetLayout in an overlay window above a dimmed scrim. Built around a
// NestedScrollView, the same fields back nested scrolling instead: the two parent slots hold the
// touch and non-touch nested-scroll parents and the sheet slot holds a scratch consumed array.
class OverlaySheet {
    /**
     * The overlay root in the window role and the scroll target in the nested-scroll role, where
     * the scroll methods cast it to NestedScrollView.
     */
    @JvmField
    val container: FrameLayout
    /**
     * Set only by the Context constructor. attach and detach cast it to ContextThemeWrapper, and
     * getNestedParent reads it as the touch parent.
     */
    var themedContext: Any? = null
    @JvmField
    var windowManager: Any? = null
    /**
     * Holds the BottomSheetLayout once attach has run, or the scratch IntArray(2) used by
     * dispatchNestedScroll; getView throws while it is null.
     */
    var sheet: Any? = null
    var attached: Boolean = false

    // Detach the overlay, sliding the sheet out first unless reduced motion is on.
    // No-op if not shown.
    /** Takes the sheet off the screen; the same as [detach]. */
    fun dismiss() = detach()

    /**
     * attached is cleared before the slide, so a second detach during the 250 ms animation returns
     * at once.
     */
    fun detach() {
        if (!attached) return
        attached = false
        // The same task runs at once under reduced motion, or as the end action of the slide.
        val remove = OverlayDismissTask(this@OverlaySheet, 3)
        if (DesignSettings.isReduceMotion(themedContext as ContextThemeWrapper)) {
            remove()
            return
        }
        // Slide the sheet off-screen, then remove the overlay.
        getView().animate().translationY(getView().height.toFloat()).setDuration(250)
            .setInterpolator(STANDARD_INTERPOLATOR)
            .withEndAction { remove() }
            .start()
    }

    companion object {
        @JvmStatic
        fun attach(self: OverlaySheet, createSheet: (Context) -> Any?) {
            val onDismiss = ValueSupplier(7)
            val context = self.themedContext as ContextThemeWrapper
            val container = self.container
            // Returns before createSheet runs when already attached, so a sheet is built once per
            // attach.
            if (self.attached) return
            // createSheet must return a BottomSheetLayout, because getView casts it and every
            // later step goes through getView.
            self.sheet = createSheet(context)
            container.setBackgroundColor(DesignSettings.getThemeColorsFor(context).scrim) // dim scrim
            // The sheet is added full width at the bottom with its own height, so the rest of the
            // container shows the scrim.
            container.addView(
                self.getView(), FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
                )
            )
            // Taps on the container outside the sheet reach this listener, while the sheet's own
            // listener keeps taps on the sheet from reaching it.
            container.setOnClickListener(ActionClickListener(self, 29, onDismiss))
            self.getView().setOnClickListener(ConsumeClickListener()) // swallow taps on the sheet itself
            // The close callback and drag-to-close both wrap the same onDismiss supplier.
            self.getView().onClose = ChainedAction(self, onDismiss, 0)
            self.getView().installDragToClose(ChainedAction(self, onDismiss, 1))
            container.setOnApplyWindowInsetsListener(WindowInsetsPadder(1))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CompatApi.disableForceDark(container)
            }
            val wm = self.windowManager as WindowManager
            // A full-screen translucent window, so the scrim colour blends over what lies below.
            // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission for addView to
            // succeed.
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT,
            ).apply {
                // ADJUST_RESIZE resizes the window for the soft keyboard instead of letting it
                // cover the sheet.
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ClipCompat.disableBlurBehind(this)
                }
            }
            wm.addView(container, lp)
            // Set only after addView returns, so if addView throws, attached stays false.
            self.attached = true
            if (DesignSettings.isReduceMotion(context)) return
            // Start hidden; the posted runnable animates the sheet in.
            self.getView().alpha = 0f
            self.getView().post(ShowPanelRunnable(self, 1))
        }
    }

    /**
     * This constructor leaves themedContext and windowManager null, so getNestedParent finds no
     * parent and the scroll methods return false until those fields are set.
     */
    constructor(container: NestedScrollView) {
        this.container = container
    }

    // Dispatches a nested scroll step to the parent for the scroll type. Returns true when a
    // step with any movement was dispatched.
    fun dispatchNestedScroll(
        dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?,
        type: Int, consumed: IntArray?,
    ): Boolean {
        val target = container as NestedScrollView
        if (attached) {
            val parent = getNestedParent(type)
            if (parent != null) {
                // A step with all four deltas zero is not dispatched; the branch at the end zeroes
                // offsetInWindow and returns false.
                if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                    var startX = 0
                    var startY = 0
                    // The window position is recorded before dispatch so the code at the end can
                    // report how far the target moved.
                    if (offsetInWindow != null) {
                        target.getLocationInWindow(offsetInWindow)
                        startX = offsetInWindow[0]
                        startY = offsetInWindow[1]
                    }
                    val consumedOut: IntArray
                    // Without a caller array, a scratch array kept in sheet is reused and zeroed
                    // on each call.
                    if (consumed == null) {
                        if ((sheet as IntArray?) == null) {
                            sheet = IntArray(2)
                        }
                        consumedOut = sheet as IntArray
                        consumedOut[0] = 0
                        consumedOut[1] = 0
                    } else {
                        consumedOut = consumed
                    }
                    // Parents that implement NestedScrollingParent3 write their own consumption
                    // into consumedOut.
                    if (parent is NestedScrollingParent3) {
                        parent.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumedOut)
                    } else {
                        // Older parents report no consumption, so count all unconsumed distance as taken.
                        consumedOut[0] += dxUnconsumed
                        consumedOut[1] += dyUnconsumed
                        if (parent is NestedScrollingParent2) {
                            parent.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type)
                        } else if (type == 0) {
                            try {
                                parent.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
                            } catch (e: AbstractMethodError) {
                                Log.e(
                                    "ViewParentCompat",
                                    "ViewParent $parent does not implement interface method onNestedScroll",
                                    e
                                )
                            }
                        }
                    }
                    if (offsetInWindow != null) {
                        target.getLocationInWindow(offsetInWindow)
                        // Example: a window y of 300 before dispatch and 260 after gives
                        // offsetInWindow[1] = -40.
                        offsetInWindow[0] -= startX
                        offsetInWindow[1] -= startY
                    }
                    // Returns true whenever a step with movement was dispatched, whatever the
                    // parent consumed.
                    return true
                }
                if (offsetInWindow != null) {
                    offsetInWindow[0] = 0
                    offsetInWindow[1] = 0
                    return false
                }
            }
        }
        return false
    }

    constructor(context: Context) {
        // The theme wraps the given context, while the window manager is taken from the unwrapped
        // context.
        val themedContext = DesignSettings.wrapWithTheme(context)
        this.themedContext = themedContext
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        this.windowManager = windowManager
        this.container = FrameLayout(themedContext)
    }

    // Nested-scroll parent for the scroll type: 0 is touch, 1 is non-touch.
    fun getNestedParent(type: Int): ViewParent? = when (type) {
        0 -> themedContext as ViewParent?
        1 -> windowManager as ViewParent?
        else -> null
    }

    /**
     * Throws UninitializedPropertyAccessException while sheet is null, that is, before attach has
     * set it.
     */
    fun getView(): BottomSheetLayout =
        (sheet as BottomSheetLayout?)
            ?: throw UninitializedPropertyAccessException("lateinit property view has not been initialized")

    // Offer a pre-fling to the touch nested-scroll parent.
    fun preFlingChild(velocityX: Float, velocityY: Float): Boolean {
        // Returns the touch parent's answer, or false when not attached, when there is no parent,
        // or when the parent lacks onNestedPreFling.
        if (!attached) return false
        val parent = getNestedParent(0) ?: return false
        val target = container as NestedScrollView
        return try {
            parent.onNestedPreFling(target, velocityX, velocityY)
        } catch (e: AbstractMethodError) {
            Log.e("ViewParentCompat", "ViewParent $parent does not implement interface method onNestedPreFling", e)
            false
        }
    }
}
