/*
 * Builds the editor for the ordered list of fields pinned to a shortcut's card. bindForm loads the
 * record and turns its pinned names into a clean list. It draws one row per pinned field with move
 * and remove buttons, which receive that list and the row index or name. A search box and
 * populateFieldList list the unpinned fields that can be added, and a reset row follows when the
 * record has its own list. searchText is the state shared between the search box and the picker
 * filter.
 */
package app.shortcut

import android.text.InputType
import android.widget.ImageView
import android.widget.LinearLayout
import app.domain2.FieldDef
import app.fields.FieldEntry
import app.fields.FieldMapSource
import app.overlay.CallbackLambda
import app.media.UiHelpers
import com.synoria.capture.assist.TextHelpers
import app.ui.ActionDispatcher5
import app.ui.ActionTask
import app.ui3.EmptyTrailing
import app.ui3.IconColor
import app.ui3.LabeledEditField
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ViewState
import app.util.FieldTypeLabels
import app.util.IconButtons
import com.synoria.capture.R

class QuickCardEditor(id: String) : RecordFormScreen(id) {

    val heading: String = "Quick card fields"
    /**
     * This is read by populateFieldList for filtering and written back into the search field on
     * every bindForm. When it is blank, every unpinned field is offered.
     */
    var searchText: String = ""

    override fun getTitle(): String
        = heading

    override fun bindForm(fields: Map<String, FieldDef>) {
        val iconTint = IconColor.Gray
        // If no record loads, nothing is drawn.
        val shortcut = this.loadRecord() ?: return

        val pins = shortcut.pinned
        val required = FieldMapSource.requiredNames(fields)
        var pinned: List<String>?
        if (pins == null) {
            pinned = null
        } else {
            // Keep the pinned names that still exist, then append required fields not pinned yet.
            val available = FieldMapSource.entries(fields).map { it.name }.toSet()
            val kept = pins.filter { it in available }
            // distinct keeps the first occurrence of each name. For example, pins [b, x, b] with
            // fields {a, b, c} and required [a, b] give kept [b, b], then deduped [b], then
            // remaining [a], so pinned is [b, a].
            val deduped = kept.distinct()
            val remaining = FieldMapSource.requiredNames(fields).filter { it !in deduped }
            pinned = deduped + remaining
        }
        // This only happens in the null-pins branch above, so later code can treat pinned as
        // non-null.
        if (pinned == null) {
            pinned = emptyList()
        }

        this.body.addView(
            TextStyles.createStyledText(
                this.hostContext,
                if (pins == null) {
                    "This shortcut uses Odoo's own quick card for ${shortcut.label}. Choose fields below to make your own."
                } else {
                    "Your card shows these fields in this order."
                },
                TextStyle2.Subhead,
                this.createTheme().textColor
            ),
            ThemedViews.createLayoutParams(0, 0, 7)
        )
        this.addSpacer(16)

        // The group of card rows is skipped entirely when nothing is pinned.
        if (!pinned.isEmpty()) {
            val group = RowGroupView(12, this.hostContext, "On the card", null)
            pinned.forEachIndexed { i, name ->
                val fieldDef = fields[name]
                val isRequired = required.contains(name)
                // If a pinned name has no definition in fields, its raw name is used as the title
                // and "char" as the type for the subtitle.
                val title = if (fieldDef != null) fieldDef.label else name
                val subtitle = if (isRequired) "Always shown: Odoo needs it" else FieldTypeLabels.labelForFieldType(if (fieldDef != null) fieldDef.type else "char")
                val container = LinearLayout(this.hostContext)
                container.orientation = 0
                // Up is enabled only from index 1 and down only before the last index, so
                // MoveItemAction never moves past either end. Both buttons use one chevron image,
                // and up rotates it 180 degrees.
                val up = createIconButton(this, R.drawable.ic_chevron_down, "Move $name up", i > 0, MoveItemAction(this, pinned, i, 0))
                up.rotation = 180f
                container.addView(up)
                val down = createIconButton(this, R.drawable.ic_chevron_down, "Move $name down", i < pinned.size - 1, MoveItemAction(this, pinned, i, 1))
                down.rotation = 0f
                container.addView(down)
                // The remove button is disabled for required fields, so those stay on the card.
                container.addView(createIconButton(this, R.drawable.ic_close, "Take $name off the card", !isRequired, ActionTask(this, pinned, name, 22)))
                group.addRow(SettingsRow(this.hostContext, title, subtitle, icon = R.drawable.ic_list, tint = iconTint, accessory = ViewState(container)))
            }
            this.body.addView(group, ThemedViews.createLayoutParams(0, 0, 7))
            this.addSpacer(16)
        }

        val searchField = LabeledEditField(this.hostContext, "Add a field", InputType.TYPE_CLASS_TEXT)
        searchField.text = this.searchText
        val pickerContainer = LinearLayout(this.hostContext)
        pickerContainer.orientation = 1
        // Each text change passes the picker container, the fields and the current pinned list to
        // the callback.
        searchField.observeText { CallbackLambda(this, pickerContainer, fields, pinned, 5).e(it) }
        this.body.addView(searchField, ThemedViews.createLayoutParams(0, 0, 7))
        val pickerParams = ThemedViews.createLayoutParams(0, 0, 7)
        val context = this.hostContext
        pickerParams.topMargin = UiHelpers.dpToPx(context, 1, TextHelpers.toFloat(8, context, "ctx")).toInt()
        this.body.addView(pickerContainer, pickerParams)
        // This first fill uses the saved searchText, so a redraw keeps the filter that was typed.
        populateFieldList(pickerContainer, fields, this, pinned)

        // The reset row is offered only when the record has its own pin list.
        if (pins != null) {
            this.addSpacer(20)
            val resetGroup = RowGroupView(14, this.hostContext, null, null)
            val handler = ActionDispatcher5(26, this)
            resetGroup.addRow(SettingsRow(this.hostContext, "Use Odoo's own card again", onClick = handler))
            this.body.addView(resetGroup, ThemedViews.createLayoutParams(0, 0, 7))
        }
    }

    companion object {
        /**
         * Wraps the shared icon-button builder. It sets the view's enabled state and draws
         * disabled buttons at 30 percent opacity.
         */
        @JvmStatic
        fun createIconButton(screen: QuickCardEditor, icon: Int, label: String, enabled: Boolean, action: () -> Unit): ImageView {
            val button = IconButtons.createIconButton(
                screen.hostContext, icon, label, screen.createTheme().iconTint, action
            )
            button.alpha = if (enabled) 1f else 0.3f
            button.isEnabled = enabled
            return button
        }

        /**
         * Rebuilds the picker from scratch. removeAllViews runs first so that repeated calls
         * replace the old rows instead of appending. A field is offered if it is not pinned and
         * either the search is blank or searchText appears, ignoring case, in its label or name.
         * For example, "mail" matches a label "Email".
         */
        @JvmStatic
        fun populateFieldList(container: LinearLayout, fields: Map<String, FieldDef>, screen: QuickCardEditor, pinned: List<String>) {
            container.removeAllViews()
            val candidates = ArrayList<FieldEntry>()
            for (entry in FieldMapSource.entries(fields)) {
                if (!pinned.contains(entry.name) && (screen.searchText.isBlank() || entry.label.contains(screen.searchText, true) || entry.name.contains(screen.searchText, true))) {
                    candidates.add(entry)
                }
            }
            // At most 60 matches are shown, in the order that FieldMapSource.entries returns.
            val visible = candidates.take(60)
            // If nothing matches, or every field is already pinned, a short note replaces the list
            // and the method stops.
            if (visible.isEmpty()) {
                container.addView(
                    TextStyles.createStyledText(
                        screen.hostContext,
                        "No more fields.",
                        TextStyle2.Footnote,
                        screen.createTheme().textColor
                    ),
                    ThemedViews.createLayoutParams(0, 0, 7)
                )
                return
            }
            val group = RowGroupView(14, screen.hostContext, null, null)
            // Each row passes its FieldEntry and the pinned list to ActionTask when tapped.
            for (field in visible) {
                group.addRow(
                    SettingsRow(
                        screen.hostContext,
                        field.label,
                        FieldTypeLabels.labelForFieldType(field.type),
                        icon = R.drawable.ic_plus,
                        tint = IconColor.Green,
                        accessory = EmptyTrailing,
                        onClick = ActionTask(screen, pinned, field, 21),
                    )
                )
            }
            container.addView(group, ThemedViews.createLayoutParams(0, 0, 7))
        }
    }
}
