package app.calls

import android.content.Context
import android.widget.LinearLayout

/** Plain view builders for the preview sheets. */
object ViewBuilders {
    /** A LinearLayout with the given orientation (0 horizontal, 1 vertical). */
    @JvmStatic
    fun linearLayout(context: Context, orientation: Int): LinearLayout =
        LinearLayout(context).apply { this.orientation = orientation }
}
