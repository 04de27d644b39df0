package app.util

import android.widget.LinearLayout

/** The look shared by the rows of a form. */
object FieldRows {
    /** A field's row: full width, with a small gap above and below. */
    @JvmStatic fun style(row: LinearLayout) {
        val gap = DesignSettings.dpToPixels(row.context, 6)
        row.setPadding(row.paddingLeft, gap, row.paddingRight, gap)
    }
}
