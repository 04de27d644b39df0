package app.media

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import app.util.ScrollLayouts

/**
 * Small view and text helpers. The size helpers convert a value in the given TypedValue unit
 * (1 is dp) to pixels with the context's display metrics.
 */
object UiHelpers {
    @JvmStatic
    fun dpToPx(context: Context, unit: Int, value: Float): Float {
        return TypedValue.applyDimension(unit, value, context.resources.displayMetrics)
    }

    @JvmStatic
    fun applyDimension(context: Context, unit: Int, value: Float): Float = dpToPx(context, unit, value)

    @JvmStatic
    fun toPx(context: Context, unit: Int, value: Float): Float = dpToPx(context, unit, value)

    /**
     * Uses the metrics of the themed context passed in, which may differ from the application's.
     */
    @JvmStatic
    fun dpToPxThemed(context: Context, unit: Int, value: Float): Float = dpToPx(context, unit, value)

    @JvmStatic
    fun newVerticalLayout(context: Context, orientation: Int): LinearLayout {
        val layout = LinearLayout(context)
        layout.orientation = orientation
        return layout
    }

    /**
     * The row padding of a field: 16dp at the sides, 10dp above and below, 48dp high at least.
     */
    @JvmStatic
    fun applyPadding(layout: LinearLayout) = ScrollLayouts.applyPadding(layout)

    /**
     * The value with its unit right after it, as in "30%".
     */
    @JvmStatic
    fun formatStepperText(value: Int, unit: String): String = StringBuilder().append(value).append(unit).toString()

    @JvmStatic
    fun joinIntText(value: Int, text: String): String = StringBuilder().append(value).append(text).toString()

    @JvmStatic
    fun joinLongText(value: Long, text: String): String = StringBuilder().append(value).append(text).toString()

    @JvmStatic
    fun numberWithSuffix(value: Int, suffix: String): String = joinIntText(value, suffix)

    @JvmStatic
    fun concatNumber(value: Int, suffix: String): String = joinIntText(value, suffix)

    /**
     * Returns text without leading and trailing whitespace; value only names the checked input.
     */
    @JvmStatic
    fun trimmedValue(value: String, name: String, text: String): String = text.trim()

    @JvmStatic
    fun addTrimmed(line: String, list: ArrayList<String>) {
        list.add(line.trim())
    }
}
