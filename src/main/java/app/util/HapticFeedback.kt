package app.util

import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Haptic feedback utilities to provide tactile feedback for user interactions.
 * Only performs haptic feedback if the user has not disabled haptics.
 */
object HapticFeedback {
    /**
     * Check if haptics are enabled in settings.
     */
    @JvmStatic fun isHapticEnabled(view: View): Boolean {
        // Both a missing "haptics" key and a failed preference read count as enabled.
        return runCatching {
            // The application context is used so every view reads the same preference file.
            val appContext = view.context.applicationContext
            appContext.getSharedPreferences("oqc_feedback", Context.MODE_PRIVATE)
                .getBoolean("haptics", true)
        }.getOrDefault(true)
    }

    /**
     * Light tap feedback, skipped when haptics are turned off.
     */
    @JvmStatic fun performTickHaptic(v: View) {
        if (isHapticEnabled(v)) {
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }

    /**
     * Perform click haptic feedback for confirmation action.
     */
    @JvmStatic fun performConfirmHaptic(v: View) {
        if (isHapticEnabled(v)) {
            // CONFIRM and REJECT exist only from API 30 (R), so older devices get an older
            // constant instead.
            val feedbackType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                HapticFeedbackConstants.CONFIRM
            } else {
                HapticFeedbackConstants.CONTEXT_CLICK
            }
            v.performHapticFeedback(feedbackType)
        }
    }

    /**
     * Perform clock-tick haptic feedback for state change.
     */
    @JvmStatic fun performToggleHaptic(v: View) {
        if (isHapticEnabled(v)) {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
    }

    /**
     * Perform reject haptic feedback; falls back to long-press feedback before API 30.
     */
    @JvmStatic fun performRejectHaptic(v: View) {
        if (isHapticEnabled(v)) {
            val feedbackType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                HapticFeedbackConstants.REJECT
            } else {
                HapticFeedbackConstants.LONG_PRESS
            }
            v.performHapticFeedback(feedbackType)
        }
    }

    /** Long-press feedback, skipped when haptics are turned off. */
    @JvmStatic fun performLongPressHaptic(v: View) {
        if (isHapticEnabled(v)) v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    // The same feedback under the names other callers use.
    @JvmStatic fun performErrorHaptic(v: View) = performRejectHaptic(v)
    @JvmStatic fun onError(v: View) = performRejectHaptic(v)
    @JvmStatic fun reject(v: View) = performRejectHaptic(v)
    @JvmStatic fun confirm(v: View) = performConfirmHaptic(v)
}
