package app.rows

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

/** The extra lines under a list card (e.g. My day's due date and activity count). */
object CardExtras {
    /**
     * Adds one single-line text per entry of [extras] to [card], at [textSizeSp]; [color] tints
     * them, null keeps the text's default colour. An empty list adds nothing.
     */
    @JvmStatic
    fun bind(card: ViewGroup, extras: List<String>, color: Int?, textSizeSp: Int) {
        for (extra in extras) {
            val line = TextView(card.context)
            line.text = extra
            line.maxLines = 1
            line.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat())
            if (color != null) line.setTextColor(color)
            card.addView(line)
        }
    }
}
