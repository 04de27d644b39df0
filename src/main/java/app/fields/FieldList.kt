package app.fields

import android.widget.LinearLayout
import android.widget.TextView

/** A list of field names shown one per row in [container]; [selected] is marked. */
class FieldList(val container: LinearLayout) {
    fun show(items: List<*>, selected: Any?) {
        container.removeAllViews()
        for (item in items) {
            val row = TextView(container.context)
            row.text = if (item == selected) "\u2713 $item" else item.toString()
            container.addView(row)
        }
    }
}
