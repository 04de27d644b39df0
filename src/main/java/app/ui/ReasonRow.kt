package app.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.util.DesignSettings

/** One reason in a list of reasons. */
object ReasonRow {
    /** A row that reads [reason]; [selected] marks it as the chosen one. */
    fun create(context: Context, reason: String, selected: Boolean): View {
        val row: TextView = TextStyles.createStyledText(context, reason, TextStyle2.Body, DesignSettings.getThemeColorsFor(context).primaryText)
        row.isSelected = selected
        return row
    }
}
