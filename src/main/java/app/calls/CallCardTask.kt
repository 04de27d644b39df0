package app.calls

import android.app.KeyguardManager
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import app.bubble.EdgeTabStatus
import app.util.DesignSettings
import app.util.dpToPx
import kotlin.jvm.internal.Ref

/**
 * Shows the in-call caller card for [payload], or rebinds the one already shown; [target] is the
 * application context and [extra] holds the CallPopup. Was TaskRunnable's task 0.
 */
class CallCardTask(val target: Any?, val extra: Any?, val payload: Any?) : Runnable {
    override fun run() {
      run {
        val appCtx = target as Context
        val currentCall = extra as Ref.ObjectRef<*>
        val call = payload as InCallModel

            val keyguard = appCtx.getSystemService("keyguard") as KeyguardManager
            // This return ends the whole task, so the edge tab below is also left alone while the
            // device is locked.
            if (keyguard.isKeyguardLocked) return@run // ignore while the lock screen is up
                // A null reference fails the same way an unset lateinit property would.
                val s = currentCall.element as CallPopup?
                    ?: throw UninitializedPropertyAccessException("lateinit property pop has not been initialized")
                val activity = s.backend
                val ctx = s.context
                val callId = call.callId
                // A call the user already dismissed stays hidden, and nothing is drawn without
                // overlay permission.
                if (callId != s.dismissedId && Settings.canDrawOverlays(ctx)) {
                    var card = s.card as? CallCardView
                    // The card is built and added once, then reused; later calls only rebind it.
                    if (card == null) {
                        val themedCtx = DesignSettings.wrapWithTheme(ctx)
                        card = CallCardView(themedCtx, activity, { s.dismissedId = s.shownId; s.dismiss() }, s::maxBody)
                        s.card = card
                        // Capped at 420 dp and kept 12 dp from each edge. At density 2 on a 720 px
                        // screen: min(720 - 48, 840) = 672 px.
                        val width = minOf(
                            ctx.resources.displayMetrics.widthPixels - ctx.dpToPx(24),
                            ctx.dpToPx(420)
                        )
                        // An id of 0 means the platform dimension was not found, so 24 dp stands
                        // in for the status bar.
                        val resId = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
                        val statusBar = if (resId > 0) ctx.resources.getDimensionPixelSize(resId)
                        else ctx.dpToPx(24)
                        // Not focusable, so keys and the keyboard stay with the app underneath.
                        // Not touch modal, so touches outside the card pass through. FLAG_SECURE
                        // keeps the card out of screenshots and screen recordings.
                        val lp = WindowManager.LayoutParams(
                            width,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                                WindowManager.LayoutParams.FLAG_SECURE,
                            PixelFormat.TRANSLUCENT
                        )
                        lp.gravity = (Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                        lp.y = statusBar + ctx.dpToPx(6)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            CompatApi.disableForceDark(card)
                        }
                        // On failure the card field is cleared so the next call tries to add it
                        // again. The local card is still bound below, but the layout update is
                        // skipped.
                        runCatching { s.windowManager.addView(card, lp) }
                            .onFailure { s.card = null }
                    }
                    s.shownId = callId
                    card.bind(call)
                    s.card?.let { runCatching { s.windowManager.updateViewLayout(it, it.layoutParams) } }
                }

            // Runs even when the card was skipped. The flag keeps the tab from refreshing more
            // than once.
            val tab = EdgeTabStatus.current
            if (tab != null && !tab.hiddenForCall) {
                tab.hiddenForCall = true
                tab.refresh()
            }
      }
    }
}
