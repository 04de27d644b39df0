package app.view

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import app.calls.AssistUtils

/** LinearLayouts and dimensions for views built in code. */
object Layouts {
    /** A LinearLayout with the given orientation (0 horizontal, 1 vertical). */
    @JvmStatic
    fun linear(context: Context, orientation: Int): LinearLayout = AssistUtils.newVerticalLayout(context, orientation)

    @JvmStatic
    fun linearLayout(context: Context, orientation: Int): LinearLayout = AssistUtils.newVerticalLayout(context, orientation)

    /** [value] in the TypedValue [unit] (1 = dp) as pixels on this display. */
    @JvmStatic
    fun dimension(context: Context, unit: Int, value: Float): Float =
        TypedValue.applyDimension(unit, value, context.resources.displayMetrics)
}
