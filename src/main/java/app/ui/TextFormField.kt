/*
 * A dropdown field whose value is always one of the spec's option values (the first of each
 * pair), or the empty string when there are no options. Both applyValue and the dropdown callback
 * snap unmatched text to the first option, then refresh the dropdown collapsed.
 */
package app.ui

import android.content.Context
import app.capture.model.FieldSpec
import app.ui3.DropdownView

internal class TextFormField(ctx: Context, fieldSpec: FieldSpec) : FormField(ctx, fieldSpec) {

    // True while the value is one of the option values, or when no options exist.
    override fun isValid() =
        spec.options.isEmpty() || spec.options.any { it.first == text }

    /**
     * Starts on the first option's value, so isValid holds from the start.
     */
    var text = spec.options.firstOrNull()?.first ?: ""
    val input: DropdownView = DropdownView(
        ctx,
        fieldSpec.label,
        fieldSpec.options,
        text
    ) {
        // The callback checks the picked value against the option values.
        val options = spec.options
        val s = it
        val matched: String? =
            if (!options.isNullOrEmpty() && options.any { it.first == s }) s else null
        // If nothing matched and options exist, select the first option.
        text = matched ?: (options.firstOrNull()?.first ?: "")
        input.current = text
        input.expanded = false
        input.rebuildOptions()
    }.apply {
        app.ui.AssistantUi.setMargins(
            this,
            ctx,
            4,
            null,
            null,
            null,
            28
        )
    }

    init {
        // Stacked layout, called here because the input exists only after the field above is
        // built.
        arrange(input, selected = false)
    }

    override fun getValue(): Any = text
    /**
     * Empty only when no options exist, since every other path picks an option value.
     */
    override fun isEmpty(): Boolean = text.isEmpty()
    override fun applyValue(value: Any?) {
        val options = spec.options
        val s = value?.toString()
        val matched: String? =
            if (s == null || options.isNullOrEmpty() || options.none { it.first == s }) null
            else s
        text = matched ?: (options.firstOrNull()?.first ?: "")
        input.current = text
        input.expanded = false
        input.rebuildOptions()
    }
}
