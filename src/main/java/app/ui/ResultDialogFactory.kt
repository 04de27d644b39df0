package app.ui

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

/** TaskReminderSection's "Also:" line (kind 0): a row of check chips, each showing or hiding its section. */
internal class ResultDialogFactory(context: Context, val kind: Int) : LinearLayout(context) {
    companion object {
        /** Adds a chip named [label] to [line]; checking it shows [target], which starts as it is now. */
        @JvmStatic
        fun addToggle(context: Context, line: LinearLayout, label: String, target: View) {
            val chip = CheckBox(context)
            chip.text = label
            chip.isChecked = target.visibility == View.VISIBLE
            chip.setOnCheckedChangeListener { _, on -> target.visibility = if (on) View.VISIBLE else View.GONE }
            line.addView(chip)
        }
    }
}
