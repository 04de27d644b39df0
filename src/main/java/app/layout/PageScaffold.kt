package app.layout

import android.content.Context
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.ui.Navigator
import app.util.DesignSettings

/**
 * A form page's frame: [rows] stacked in a scrolling [view], padded like the other pages, and
 * [cache], an empty status line the page places below its rows.
 */
class PageScaffold(host: Navigator) {
    val context: Context = host.context
    val rows = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPaddingRelative(DesignSettings.dpToPx(context, 16), DesignSettings.dpToPx(context, 8),
            DesignSettings.dpToPx(context, 16), DesignSettings.dpToPx(context, 32))
    }
    val cache = TextView(context)
    val view = ScrollView(context).apply { addView(rows) }
}
