package app.views

import android.content.Context
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.odoo.DiffRow

/**
 * The diff of a change to [title]: one check box a row; [content] holds the fields kept
 * selected, starting with [selection].
 */
class ResultPanel(context: Context, rows: List<Any?>, title: String, selection: Set<*>) {
    val content = LinkedHashSet<Any?>(selection)
    val root = LinearLayout(context)

    init {
        root.orientation = LinearLayout.VERTICAL
        root.addView(TextView(context).also { it.text = title })
        for (row in rows.filterIsInstance<DiffRow>()) {
            val box = CheckBox(context)
            box.text = "${row.field}: ${row.old ?: ""} \u2192 ${row.new ?: ""}"
            box.isChecked = row.field in content
            box.setOnCheckedChangeListener { _, checked -> if (checked) content.add(row.field) else content.remove(row.field) }
            root.addView(box)
        }
    }
}
