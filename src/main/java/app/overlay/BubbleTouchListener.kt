/*
 * Turns raw touches on the bubble into one of three outcomes: an edge-tab tap, a drag that moves
 * the window and may hover a drop zone, or a tap passed to onTap. The down point and start
 * position live in Ref holders supplied by the caller, so they persist from one event to the next.
 * A long-press task is posted on down and removed when a drag starts, on release or on cancel. It
 * therefore runs only if none of these comes within 600 ms.
 */
package app.overlay

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import androidx.core.math.MathUtils
import app.bubble.ScreenMetrics
import app.calls.CompatApi
import app.calls.DispatchRunnable

/**
 * Touch dispatch for the floating bubble. Resolves a drag from a tap by
 * thresholding the rawX/rawY delta against [touchSlop]. Handles
 * EDGE_TAB tap synthesis inline.
 */
class BubbleTouchListener(
    private val owner: FloatingBubble,
    private val touchSlop: Int,
    private val downX: kotlin.jvm.internal.Ref.FloatRef,
    private val downY: kotlin.jvm.internal.Ref.FloatRef,
    private val startPosX: kotlin.jvm.internal.Ref.IntRef,
    private val startPosY: kotlin.jvm.internal.Ref.IntRef,
    private val dragFlag: kotlin.jvm.internal.Ref.BooleanRef,
    private val longPressTask: DispatchRunnable,
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val fb = owner
        // In edge-tab mode the bubble never drags. Either crossing the slop or lifting the finger
        // counts as a tap, and handled lets only the first of these fire it per gesture.
        if (fb.mode == BubbleMode.EDGE_TAB) {
            return when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    fb.downRawX = event.rawX
                    fb.downRawY = event.rawY
                    fb.handled = false
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (!fb.handled &&
                        (
                            Math.abs(event.rawX - fb.downRawX) > touchSlop ||
                            Math.abs(event.rawY - fb.downRawY) > touchSlop
                        )
                    ) {
                        fb.handled = true
                        fb.view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        (fb.controller)?.onEdgeTabTapped()
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    if (!fb.handled) {
                        fb.handled = true
                        fb.view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        (fb.controller)?.onEdgeTabTapped()
                    }
                    true
                }

                else -> true
            }
        }
        // Drag moves write p.x and p.y directly and then call updateLayout.
        val p = fb.layoutParams
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                (fb.controller)?.onUserActivity()
                // Cancelling a running snap animation keeps it from moving the bubble while a new
                // gesture begins.
                fb.snapAnimator?.cancel()
                downX.element = event.rawX
                downY.element = event.rawY
                startPosX.element = p.x
                startPosY.element = p.y
                fb.dragging = false
                // dragFlag is only reset here. If something sets it true before release, the
                // release is not treated as a tap.
                dragFlag.element = false
                v.postDelayed(longPressTask, 600L)
                true
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX.element
                val dy = event.rawY - downY.element
                // Slop is checked per axis against the down point. For example, with slop 8, dx 9
                // and dy 0 a drag starts. Once dragging, later moves skip this block.
                if (!fb.dragging &&
                    (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)
                ) {
                    fb.dragging = true
                    v.removeCallbacks(longPressTask)
                    fb.view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    if (fb.expanded) {
                        fb.collapse(animated = false, userInitiated = false)
                    }
                    // The drop zone is created at most once per drag, and only when drag-to-hide
                    // is on. Its view starts transparent and fades in over 120 ms. If addView
                    // fails, added stays false, but the zone is still stored, so hover checks keep
                    // running.
                    if (fb.options.dragToHide && fb.dropZone == null) {
                        val dz = DropZone(fb.context, fb.windowManager, fb.screenMetrics())
                        if (!dz.added) {
                            val dv = dz.dropView
                            if (Build.VERSION.SDK_INT >= 29) {
                                CompatApi.disableForceDark(dv)
                            }
                            dv.alpha = 0f
                            runCatching {
                                fb.windowManager.addView(dv, dz.layoutParams)
                                dz.added = true
                                dv.animate().alpha(1f).setDuration(120L).start()
                            }
                        }
                        fb.dropZone = dz
                    }
                }
                if (fb.dragging) {
                    // X may go a third of the bubble past either edge. With bubbleSize 90 and
                    // width 1080, the range is -30 to 1020.
                    p.x = MathUtils.clamp(
                        (startPosX.element + dx).toInt(),
                        -fb.bubbleSize / 3,
                        fb.bubbleSize / 3 + (fb.screenWidth() - fb.bubbleSize),
                    )
                    val sm = fb.screenMetrics()
                    val safeTop = sm.topInset
                    // Y stays between the top inset and the last position above the bottom inset.
                    // Math.max keeps the range from inverting when the space is shorter than the
                    // bubble.
                    val safeBottom = sm.height - sm.bottomInset - fb.bubbleSize
                    p.y = MathUtils.clamp(
                        (startPosY.element + dy).toInt(),
                        safeTop,
                        Math.max(safeTop, safeBottom),
                    )
                    fb.updateLayout()
                    fb.dropZone?.let { dz ->
                        val cx = p.x.toFloat() + fb.bubbleSize / 2f
                        val cy = p.y.toFloat() + fb.bubbleSize / 2f
                        val dv = dz.dropView
                        val isHovering = dz.isWithinDropZone(cx, cy)
                        if (isHovering != dz.hovered) {
                            dz.hovered = isHovering
                            if (isHovering) {
                                dv.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            }
                            dv.invalidate()
                        }
                    }
                }
                true
            }

            MotionEvent.ACTION_UP -> {
                v.removeCallbacks(longPressTask)
                // A drag ends through endDrag. A still press counts as a tap only while dragFlag
                // is false.
                if (fb.dragging) {
                    fb.endDrag(cancel = false)
                } else if (!dragFlag.element) {
                    (fb.controller)?.onUserActivity()
                    fb.onTap()
                }
                true
            }

            MotionEvent.ACTION_CANCEL -> {
                v.removeCallbacks(longPressTask)
                // Cancel ends a drag with cancel = true and never produces a tap.
                if (fb.dragging) fb.endDrag(cancel = true)
                true
            }

            else -> true
        }
    }
}
