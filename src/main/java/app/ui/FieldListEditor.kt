/*
 * Edits a list of PropVal properties as one field, with one child widget per property stacked in a
 * vertical layout. applyValue has two paths. When the incoming list has the same fields and count
 * as the current one, it pushes the new values into the existing children. Otherwise it rebuilds
 * every child, choosing a widget by the property's type. Each child's path is this field's name
 * plus the property name, and its dismissAction ties it back to this editor and its PropVal. The
 * flag from onDisabledChanged is kept so that children built later receive it too.
 */
package app.ui

import android.content.Context
import android.widget.LinearLayout
import app.activity.RecordValues
import app.calls.ActionRunnable2
import app.calls.AssistUtils
import app.domain2.FieldDef
import app.domain2.PropVal

internal class FieldListEditor(
    ctx: Context, name: String, def: FieldDef,
    val field: ActionDispatcher2
) : BaseField(ctx, name, def) {

    /**
     * Holds the children's containers; init adds it to BaseField's content area.
     */
    private val container2 = AssistUtils.newVerticalLayout(ctx, 1)
    /**
     * Name-to-widget pairs in the same order as value; the in-place update indexes into this list
     * by position, so it must stay aligned with value.
     */
    private val children = mutableListOf<Pair<String, BaseField>>()
    private var value: List<PropVal> = emptyList()
    /**
     * Last flag from onDisabledChanged; rows built in applyValue get setDisabled(!readOnly2), the
     * same value existing children received.
     */
    private var readOnly2 = true

    init {
        // Drops the base container's padding and minimum height so the field is only as tall as
        // its rows.
        container.setPadding(0, 0, 0, 0)
        container.minimumHeight = 0
        addContent(container2)
    }

    override fun onDisabledChanged(disabled: Boolean) {
        readOnly2 = disabled
        children.forEach { (_, view) -> view.setDisabled(!disabled) }
    }

    override fun getValue(): Any? = value

    override fun matchesValue(next: Any?): Boolean {
        // Entries that are not PropVal are dropped, and a null or non-list value counts as empty;
        // both the field set and the values must match.
        val list = (next as? List<*>).orEmpty().filterIsInstance<PropVal>()
        return RecordValues.fieldsMatch(list, value) && RecordValues.valuesEqual(list, value)
    }

    override fun applyValue(next: Any?) {
        val list = (next as? List<*>).orEmpty().filterIsInstance<PropVal>()
        // Same fields and same count, so each child at index i takes list[i]'s value and no views
        // are recreated.
        if (RecordValues.fieldsMatch(list, value) && children.size == list.size) {
            value = list
            list.forEachIndexed { index, prop -> children[index].second.update(prop.value) }
            return
        }

        // Otherwise the value is replaced and every row is removed and built again.
        value = list
        container2.removeAllViews()
        children.clear()
        list.forEach { prop ->
            val propName = prop.name
            val selection = prop.selection
            val label = prop.label
            val type = prop.type
            // For example, field "props" and property "color" give the path "props.color".
            val path = "${fieldName}.${propName}"

            // Unsupported types are edited as plain text.
            val fieldDef = FieldDef(
                path,
                if (type in
                    listOf(
                                    "char",
                            "text",
                            "integer",
                            "float",
                            "boolean",
                            "date",
                            "datetime",
                            "selection",
                            "many2one",
                            "many2many"
                                )
                ) type else "char",
                label,
                false,
                false,
                prop.comodel,
                selection,
                null,
                true,
                null,
                null
                        )
            // The widget is chosen on the raw type, while fieldDef carries the type narrowed to
            // the listed ones, so "tags" gets a TagChipGroup with a "char" definition.
            val widget: BaseField = when (type) {
                "boolean" -> ToggleRow(context, path, fieldDef)
                "selection" -> ExpandableChoiceView(context, path, fieldDef).also { view ->
                    val options =
                        listOf("" to "") +
                            selection
                    // The options are a blank pair followed by the property's selection; rebuild
                    // runs only when they differ from the view's current options.
                    if (options != view.options) {
                        view.options = options
                        view.rebuild()
                    }
                }
                "date" -> DateInputRow(context, path, fieldDef)
                "datetime" -> DateTimeField(
                        context,
                    path,
                    fieldDef
                )
                "many2one" -> TagSearchView(
                        context, path, fieldDef, false, SearchHandler(
                    prop,
                    this,
                    0
                ), null )
                "many2many" -> TagSearchView(
                        context, path, fieldDef, true, SearchHandler(
                    prop,
                    this,
                    1
                ), null )
                "tags" -> TagChipGroup(
                    context,
                    path,
                    fieldDef,
                    prop.tags
                )

                "text" -> TextFieldWidget(
                        context, path, fieldDef, null, null, true )
                else -> TextFieldWidget(
                    context,
                    path,
                    fieldDef,
                    null,
                    null,
                    false
                )
            }
            // ToggleRow takes its label through updateLabel; every other widget takes it through
            // setDisplayText.
            if (widget is ToggleRow) widget.updateLabel(label, false) else widget.setDisplayText(label, false)
            widget.update(prop.value)
            widget.setDisabled(!readOnly2)
            widget.dismissAction = ActionRunnable2(this, prop, widget, 27)
            children += prop.name to widget
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            container2.addView(
                    widget.container,
                    LinearLayout.LayoutParams(-1, -2)
                )
        }
    }

    /** The edited properties ([value]) as a child's edit (ActionRunnable2 27) reads and replaces them. */
    var values: List<PropVal>
        get() = value
        set(next) { value = next }
}
