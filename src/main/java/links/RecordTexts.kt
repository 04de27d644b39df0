package links

import android.os.Build
import android.view.View

/** The second line of a record row and how the row keeps it when that line is cut short. */
object RecordTexts {
    /** The record's detail and its partner, each once and only when set, joined by " · ". */
    @JvmStatic
    fun subtitleOf(detail: String, partner: String): String =
        listOf(detail, partner).map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString(" \u00b7 ")

    /** A long press on [row] shows the whole [subtitle]; a blank one leaves the row as it is. */
    @JvmStatic
    fun attach(row: View, subtitle: String) {
        if (subtitle.isBlank()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) row.tooltipText = subtitle
    }
}
