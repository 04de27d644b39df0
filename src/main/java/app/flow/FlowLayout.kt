package app.flow

import android.view.ViewGroup
import android.widget.LinearLayout

/** The layout of the cards a save's flow adds under its confirmation. */
object FlowLayout {
    /** Full-width, wrapped-height params: [side] plus [start] / [end] left and right, [top] and [bottom] above and below (pixels). */
    @JvmStatic
    fun params(start: Int, end: Int, top: Int, side: Int, bottom: Int): LinearLayout.LayoutParams {
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(side + start, top, side + end, bottom)
        return params
    }
}
