/*
 * Form field that shows tags as toggle chips in a wrapping layout and holds the chosen tag ids as
 * strings. Each item in tags is a Pair of id and label. Every tap or applied value rebuilds all
 * chips from selected.
 */
package app.ui

import android.content.Context
import app.calls.FlowLayout
import app.domain2.FieldDef
import app.ui3.TextStyle
import app.ui3.TextStyles
import app.ui3.ThemedViews

class TagChipGroup(ctx: Context, name: String, spec: FieldDef, val tags: List<*>) :
    BaseField(ctx, name, spec) {
    private val chipGroup = FlowLayout(ctx, 8, 1)
    var selected: List<String> = emptyList()
    var enabled = true

    init {
        addContent(chipGroup)
        rebuildChips()
    }

    override fun onDisabledChanged(value: Boolean) {
        enabled = value
    }

    override fun getValue(): Any? = selected
    override fun matchesValue(v: Any?): Boolean =
        selected.toSet() == ((v as? List<*>) ?: emptyList<Any?>()).map { it.toString() }.toSet()

    override fun applyValue(v: Any?) {
        selected = (v as? List<*>)?.map { it.toString() } ?: emptyList(); rebuildChips()
    }

    fun rebuildChips() {
        chipGroup.removeAllViews()
        // With no tags, only this footnote is shown, since the loop below adds nothing.
        if (tags.isEmpty()) chipGroup.addView(
            TextStyles.createStyledText(
                context,
                "No tags defined in Odoo.",
                TextStyle.Footnote,
                theme.secondaryText
            )
        )
        tags.forEach { t ->
            val v = t as Pair<*, *>
            val id = v.first as String
            chipGroup.addView(
                ThemedViews.createChip(context, v.second as String, id in selected) {
                    // When the field is disabled, taps are ignored, but the chips are not redrawn
                    // as disabled.
                    if (!enabled) return@createChip Unit
                    selected =
                        if (selected.contains(id)) selected.filterNot { it == id } else selected + id
                    // Notifies before rebuilding, so the chips' checked states follow the new
                    // selection.
                    notifyValueChanged(); rebuildChips()
                })
        }
    }

    /** Reports the changed selection to the form that holds this field ([task]). */
    fun notifyValueChanged() {
        task?.invoke()
    }
}
