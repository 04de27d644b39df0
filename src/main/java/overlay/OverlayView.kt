/*
 * Serves two roles, fixed by the constructor used. Kind 0 draws a two-by-three grid of grip dots.
 * Kind 1 draws nothing itself and instead reports window insets and its own height to an
 * OverlayWindow. For kind 1, inset passes set the window's imeInset and refresh its evidence,
 * while size changes record the strip height. Each pass then stores the bars-visible height, but
 * only while both status and navigation bars are visible.
 */
package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import app.bubble.OverlayWindow
import device.DeviceUtils
import app.util.DesignSettings
import com.synoria.capture.service.OverlayService
import kotlin.math.max
import app.media.UiHelpers

class OverlayView : View {
    val kind: Int // 0 = grip dots, 1 = insets tracking for an overlay window
    var window: OverlayWindow? = null

    // For the grip dots
    var paint: Paint? = null

    constructor(context: Context) : super(context) {
        kind = 0
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = DesignSettings.getThemeColorsFor(context).textSecondary
        }
    }

    constructor(window: OverlayWindow, service: OverlayService) : super(service) {
        kind = 1
        this.window = window
    }

    /**
     * Only kind 1 acts on insets. Both paths return the superclass result unchanged.
     */
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        if (kind == 1) {
            val manager = window!!

            val info = DeviceUtils.getInsetsInfo(insets)
            // Keeps only the part of the keyboard inset above the navigation bar. A keyboard of
            // 900 px over a 120 px navbar gives 780, and the value is clamped at 0 and is 0 with
            // no keyboard.
            val safeBottom = if (info.isKeyboardOpen) {
                max(0, info.keyboardInsetPx - info.navbarInsetPx)
            } else {
                0
            }
            // grew is true whenever setting imeInset changes maxStripHeight, in either direction.
            val prevMax = manager.maxStripHeight()
            manager.imeInset = safeBottom
            val grew = prevMax != manager.maxStripHeight()

            val updatedEvidence = manager.evidence.copy(
                statusVisible = info.hasStatusBar,
                navVisible = info.hasNavBar
            )
            val onSettling = updatedEvidence.statusVisible == true &&
                    updatedEvidence.navVisible == true
            // The bars-visible height is refreshed only when both bars are visible and the view
            // has been laid out.
            if (onSettling && manager.view.getHeight() > 0) {
                manager.stripHeightBarsVisiblePx = manager.view.getHeight()
            }
            val next = updatedEvidence.copy(
                stripHeightBarsVisiblePx = manager.stripHeightBarsVisiblePx
            )
            val changed = manager.updateEvidence(next)
            // The listener is called directly only when updateEvidence reports no change but the
            // maximum strip height moved.
            if (!changed && grew) {
                manager.listener()
            }
            return super.onApplyWindowInsets(insets)
        }
        return super.onApplyWindowInsets(insets)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (kind == 1) {
            val manager = window!!
            // Zero heights are ignored, so a collapsed layout pass does not overwrite the last
            // strip height.
            if (h > 0) {
                val updatedEvidence = manager.evidence.copy(
                    stripHeightPx = h
                )
                val onSettling = updatedEvidence.statusVisible == true &&
                        updatedEvidence.navVisible == true
                if (onSettling && h > 0) {
                    manager.stripHeightBarsVisiblePx = h
                }
                val next = updatedEvidence.copy(
                    stripHeightBarsVisiblePx = manager.stripHeightBarsVisiblePx
                )
                manager.updateEvidence(next)
            }
            // Kind 1 returns without calling the superclass.
            return
        }
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas) {
        if (kind == 0) {
            val dotSpacing = UiHelpers.dpToPx(context, 1, 5f)
            val dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.3f, context.resources.displayMetrics)
            for (col in 0 until 2) {
                for (row in 0 until 3) {
                    // Columns sit half a spacing either side of centre and rows sit at -1, 0 and
                    // +1 spacing. With a 5 dp spacing that gives a 2×3 grid 5 dp apart, using dots
                    // of 1.3 dp radius.
                    val x = (col - 0.5f) * dotSpacing + (width / 2f)
                    val y = (row - 1) * dotSpacing + (height / 2f)
                    canvas.drawCircle(x, y, dotSize, paint!!)
                }
            }
            return
        }
        super.onDraw(canvas)
    }
}
