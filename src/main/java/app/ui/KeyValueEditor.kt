package app.ui

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** An editor of key-value pairs: one row a key, its value typed beside it. */
class KeyValueEditor {
    /** The value boxes by key, in the order the rows were added. */
    val inputs = LinkedHashMap<String, EditText>()

    companion object {
        /** Adds to [container] the row of [key] with [value] to edit, and keeps its box in [editor]. */
        fun addRow(context: Context, editor: KeyValueEditor, container: LinearLayout, key: String, value: String) {
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(TextView(context).apply { text = key }, LinearLayout.LayoutParams(0, -2, 1f))
            val input = EditText(context).apply { setText(value) }
            row.addView(input, LinearLayout.LayoutParams(0, -2, 2f))
            editor.inputs[key] = input
            container.addView(row)
        }
    }
}
