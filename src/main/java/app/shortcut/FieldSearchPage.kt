/*
 * Shows a search box over a record type's fields and lists those that can take a fixed default,
 * narrowing the list on each keystroke. bindForm builds the box and an empty results container
 * once. Every text change stores the query and calls renderMatches, which clears and rebuilds the
 * results from the fields map. Picking a row opens the field editor for this shortcut and that
 * field.
 */
package app.shortcut

import android.widget.LinearLayout

import app.domain2.FieldDef
import app.fields.FieldMapSource
import app.shortcut2.Shortcut
import app.ui.BlockLayout
import app.ui3.AccentColor
import app.ui3.ChevronAccessory
import app.ui3.LabeledEditField
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.createLayoutParams
import app.util.FieldTypeLabels
import app.util.dp

import com.synoria.capture.R

/** Search a picked record type's fields and choose one for a fixed value. */
class FieldSearchPage(id: String) : RecordFormScreen(id) {
    override fun getTitle() = "Add a default"
    var query = ""

    override fun bindForm(fields: Map<String, FieldDef>) {
        // When no record loads, nothing is added and the page body stays empty.
        val shortcut = loadRecord() ?: return
        val field = LabeledEditField(hostContext, "Search fields", lines = 1).also {
            it.text = query
        }
        val matches = LinearLayout(hostContext).also { it.orientation = LinearLayout.VERTICAL }
        // The query is stored before renderMatches runs, because the filter reads the field, not
        // the callback value.
        field.observeText { value -> query = value; renderMatches(matches, fields, shortcut) }
        body.addView(field, createLayoutParams())
        body.addView(matches, createLayoutParams().also { it.topMargin = hostContext.dp(12) })
        renderMatches(matches, fields, shortcut)
    }

    fun renderMatches(layout: LinearLayout, fields: Map<String, Any?>,
                      shortcut: Shortcut) {
        layout.removeAllViews()
        // A field is kept when three things hold: its type is in SEARCHABLE_TYPES, the shortcut
        // has no default for its name yet, and the query is blank or appears, ignoring case, in
        // its label or name. For example, the query "dead" keeps a date field labelled "Deadline"
        // but drops it once it already has a default.
        val matches = FieldMapSource.fieldsOf(fields)
            .filter { field ->
                field.type in SEARCHABLE_TYPES && field.name !in shortcut.defaults &&
                    (query.isBlank() || field.label.contains(query, true) || field.name.contains(query, true))
            }
        if (matches.isEmpty()) {
            layout.addView(BlockLayout(hostContext, R.drawable.ic_search, "No field found",
                "Try another word."), createLayoutParams())
            return
        }
        layout.addView(RowGroupView(hostContext).apply {
            // At most 80 matches are drawn. Later ones only appear once the query narrows the
            // list.
            matches.take(80).forEach { field ->
                addRow(SettingsRow(hostContext, title = field.label,
                    subtitle = FieldTypeLabels.labelForFieldType(field.type) + if (field.required) " · required" else "",
                    icon = R.drawable.ic_edit, tint = AccentColor.Gray,
                    accessory = ChevronAccessory) {
                    host.navigateTo(FieldEditor(shortcutId, field.name))
                })
            }
        }, createLayoutParams())
    }

    companion object {
        @JvmField
        val SEARCHABLE_TYPES = setOf("char", "text", "integer", "float", "monetary",
            "selection", "boolean", "many2one", "many2many", "date")
    }
}
