package app.display

import android.content.Context
import app.view.Layouts

/** Sizes on this display. */
object Dimensions {
    /** [value] in the TypedValue [unit] (1 = dp) as pixels. */
    @JvmStatic
    fun toPx(context: Context, unit: Int, value: Float): Float = Layouts.dimension(context, unit, value)
}

/** [value] in the TypedValue [unit] (1 = dp) as pixels ([Dimensions.toPx]), as My day sizes its views. */
fun dpToPx(context: Context, unit: Int, value: Float): Float = Dimensions.toPx(context, unit, value)
