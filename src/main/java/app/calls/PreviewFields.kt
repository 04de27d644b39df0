package app.calls

import android.content.Context
import android.widget.TextView
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.util.DesignSettings

/** Read-only field values for the capture form preview, which shows sample data. */
object PreviewFields {
    /** The sample [value] as body text; [label] names it for accessibility. */
    @JvmStatic
    fun valueView(context: Context, label: String, value: String): TextView =
        TextStyles.create(context, value, TextStyle2.Body, DesignSettings.colors(context).textPrimary).apply {
            contentDescription = "$label: $value"
        }
}
