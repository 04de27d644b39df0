package app.ui3

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.util.DesignSettings

/**
 * A dark bar with [text] and, when [undo] is given, an "Undo" action. It removes itself after
 * [durationMs], or when the action or [dismiss] runs; [onDismiss] runs once when it goes
 * without the action having been taken.
 */
class UndoBar(
    context: Context,
    text: CharSequence,
    private val undo: (() -> Any?)?,
    durationMs: Long = 5000L,
    private val onDismiss: (() -> Unit)? = null,
) : LinearLayout(context) {
    private var done = false

    init {
        val colors = DesignSettings.getThemeColorsFor(context)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = createDefaultRoundedDrawable(context, if (colors.isDark) 0xFF3A3A3C.toInt() else 0xFF2C2C2E.toInt(), 8)
        elevation = DesignSettings.dpToPixelsFloat(context, 4)
        setPaddingRelative(DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 8),
            DesignSettings.dpToPixels(context, if (undo != null) 4 else 16), DesignSettings.dpToPixels(context, 8))
        minimumHeight = DesignSettings.dpToPixels(context, 48)
        addView(TextStyles.createStyledText(context, text, TextStyle2.Subhead, 0xFFFFFFFF.toInt()),
            LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (undo != null) {
            val action = TextView(context).apply {
                this.text = "Undo"
                TextStyles.applyStyle(this, TextStyle2.SubheadStrong, AccentColor.Blue.darkColor)
                gravity = Gravity.CENTER
                minHeight = DesignSettings.dpToPixels(context, 48)
                setPaddingRelative(DesignSettings.dpToPixels(context, 14), 0, DesignSettings.dpToPixels(context, 14), 0)
                accessibilityDelegate = AccessibilityDelegate()
                setOnClickListener {
                    if (!done) {
                        done = true
                        undo.invoke()
                        removeSelf()
                    }
                }
            }
            addView(action, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        postDelayed({ dismiss(true) }, durationMs)
    }

    /** Hides the bar, fading it out when [animated] and motion is on. */
    @JvmOverloads
    fun dismiss(animated: Boolean = true) {
        if (done) return
        done = true
        onDismiss?.invoke()
        if (animated && !DesignSettings.isReduceMotion(context)) {
            animate().alpha(0f).setDuration(200L).withEndAction { removeSelf() }.start()
        } else removeSelf()
    }

    private fun removeSelf() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
