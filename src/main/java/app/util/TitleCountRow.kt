/*
 * Builds a horizontal heading row showing the uppercased label in the given color, followed by the
 * count in the theme caption color with start spacing. The row is marked as a heading and carries
 * a combined content description for screen readers.
 */
package app.util

import android.content.Context
import android.widget.LinearLayout
import app.calls.AssistUtils
import app.ui3.TextStyles
import app.view.ViewUtils
import app.widgets.TextStyle
import overlay.ViewFactory

object TitleCountRow {

    @JvmStatic
    fun buildTitleCountRow(context: Context, label: String, count: Int, color: Int): LinearLayout {
        val layout = AssistUtils.newGravityLayout(context, 0, 16)
        layout.addView(TextStyles.label(context, label.uppercase(),
                TextStyle.CaptionStrong, color),
            ViewFactory.linearParams(-2, -2))
        layout.addView(TextStyles.label(context, count.toString(),
                TextStyle.CaptionStrong, DesignSettings.themeColors(context).caption),
            ViewFactory.linearParams(-2, -2, context, start = 6))
        ViewUtils.setHeading(layout, true)
        // Uses the label in its original case, giving for example "Leads, 3".
        layout.contentDescription = "$label, $count"
        return layout
    }
}
