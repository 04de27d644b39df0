package widgets

import android.graphics.Typeface
import android.widget.TextView

/** The chosen look of a chip in a row of choices. */
object Chips {
    /**
     * Marks [chip] chosen or not: its selected state, bold text and full opacity when chosen, faded
     * otherwise; the fade is animated when [animate].
     */
    @JvmStatic
    fun setSelected(chip: TextView, selected: Boolean, animate: Boolean) {
        chip.isSelected = selected
        chip.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        val alpha = if (selected) 1f else 0.6f
        if (animate) chip.animate().alpha(alpha).setDuration(150L).start() else chip.alpha = alpha
    }
}
