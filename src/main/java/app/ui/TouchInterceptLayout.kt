/*
 * A frame layout that watches key, touch and accessibility events for a capture panel's page. It
 * uses them to keep the idle timeout going and to set textGuard.userActive. It also handles the
 * back key by closing one layer at a time, and re-checks the hint and clipboard when the window
 * gets focus.
 */
package app.ui

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout

class TouchInterceptLayout(ctx: Context, private val callbacks: ScrollState) : FrameLayout(ctx) {
    /** The quick-capture sheet's layout, on its panel's scroll state. */
    constructor(ctx: Context, callback: CaptureCallback) : this(ctx, callback.owner.scrollState)

    /**
     * Touches count as user activity only when they land inside this view; while it is null,
     * touches never set userActive.
     */
    var bodyView: View? = null
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val b = callbacks
        (b.page).apply {
            // The idle timeout is rescheduled only when more than 20000 ms have passed since
            // lastActivityTime: for example after 25 s it is rescheduled, after 15 s nothing
            // happens.
            if (System.currentTimeMillis() - lastActivityTime > 20000L) {
                scheduleIdleTimeout()
            }
        }
        // The back key is consumed on both down and up but acts only on ACTION_UP, so one press
        // closes one layer: picker, then binding animation, then pending cache, then extras row,
        // and only when none of these is open does it discard and close.
        if (e.keyCode == KeyEvent.KEYCODE_BACK) {
            if (e.action == KeyEvent.ACTION_UP) {
                (b.page).apply {
                    if (appState.pickerView != null) {
                        appState.removePicker()
                    } else if (binding != null) {
                        cancelPendingAnimation()
                    } else if (cacheSaver.pending.isNotEmpty()) {
                        hideTop()
                    } else if (extrasRow.childCount > 0) {
                        extrasRow.removeAllViews()
                    } else {
                        discardAndClose()
                    }
                }
            }
            return true
        }
        (b.page).textGuard.userActive = true
        return super.dispatchKeyEvent(e)
    }

    override fun dispatchTouchEvent(event: android.view.MotionEvent): Boolean {
        val b = callbacks
        // Only ACTION_DOWN is checked, so a gesture counts once; rawX and rawY are screen
        // coordinates, which match the global visible rect.
        if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
            (b.page).apply {
                if (System.currentTimeMillis() - lastActivityTime > 20000L) {
                    scheduleIdleTimeout()
                }
            }
            val target = bodyView
            if (target != null) {
                val rect = android.graphics.Rect()
                if (target.getGlobalVisibleRect(rect) &&
                    rect.contains(event.rawX.toInt(), event.rawY.toInt())
                ) {
                    (b.page).textGuard.userActive = true
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onRequestSendAccessibilityEvent(
        child: android.view.View,
        event: AccessibilityEvent
    ): Boolean {
        // Clicks, long clicks and accessibility focus from any child count as user activity; every
        // event is still passed on.
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED,
            AccessibilityEvent.TYPE_VIEW_LONG_CLICKED,
            AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> (callbacks.page).textGuard.userActive = true
        }
        return super.onRequestSendAccessibilityEvent(child, event)
    }

    override fun onWindowFocusChanged(z: Boolean) {
        super.onWindowFocusChanged(z)
        if (z) {
            val c = callbacks.page
            // The hint is refreshed only when there is no capture and the input is null or blank.
            if (c.capture == null) {
                val text = c.inputField.text
                if (text == null || text.isBlank()) {
                    c.updateHint()
                }
            }
            // Re-check the controller when the panel regains focus.
            runCatching {
                // Any exception from reaching the controller or checking the clipboard is
                // swallowed by runCatching; the clipboard is checked only while the controller is
                // attached.
                val b = c.engine.controller
                if (b.attached) {
                    b.checkClipboard()
                }
            }
        }
    }
}
