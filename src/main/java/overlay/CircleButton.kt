package overlay

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.util.DesignSettings
import tasks.Task

/**
 * An overlay action: [icon] centred in a round surface with [text] under it (48 dp, 40 dp when
 * [smaller]); a tap runs [onClick].
 */
class CircleButton(context: Context, text: String, icon: View, smaller: Boolean, onClick: Task) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val colors = DesignSettings.getThemeColorsFor(context)
        val size = DesignSettings.dpToPixels(context, if (smaller) 40 else 48)
        val circle = FrameLayout(context).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(colors.surface) }
            addView(icon, FrameLayout.LayoutParams(icon.layoutParams?.width ?: -2, icon.layoutParams?.height ?: -2, Gravity.CENTER))
        }
        addView(circle, LayoutParams(size, size))
        addView(TextView(context).apply {
            this.text = text
            textSize = if (smaller) 11f else 12f
            setTextColor(colors.textPrimary)
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        contentDescription = text
        isClickable = true
        setOnClickListener { onClick.invoke() }
    }
}
