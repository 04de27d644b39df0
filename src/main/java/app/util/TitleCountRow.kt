package app.util

import android.content.Context
import android.widget.LinearLayout
import app.calls.AssistUtils
import app.view.ViewUtils
import app.widgets.TextStyle
import overlay.ViewFactory

object TitleCountRow {

    @JvmStatic
    fun buildTitleCountRow(context: Context, label: String, count: Int, color: Int): LinearLayout {
        val layout = AssistUtils.newGravityLayout(context, 0, 16)
        layout.addView(ViewFactory.createLabel(context, label.uppercase(),
                TextStyle.CaptionStrong, color, 0),
            ViewFactory.createLayoutParams(-2, -2, null, null, null, null, null, 252))
        layout.addView(ViewFactory.createLabel(context, count.toString(),
                TextStyle.CaptionStrong, DesignSettings.themeColors(context).caption, 0),
            ViewFactory.createLayoutParams(-2, -2, context, null, null, 6, null, 216))
        // The row is one heading whose description joins the label and count. For example, "Leads,
        // 3" is read instead of the uppercased label and the number separately.
        ViewUtils.setHeading(layout, true)
        layout.contentDescription = "$label, $count"
        return layout
    }
}
