/*
 * A form field that shows the current choice as a tappable header row and, when opened, lists the
 * options inline below it instead of in a dialog. State lives in expanded, selected, options and
 * enabled. A header tap, a row tap, applyValue and onDisabledChanged each change that state and
 * then call rebuild, which recreates every child view of choiceList. Options are key/label pairs,
 * and the stored value is the chosen key. Assigning options does not redraw; new options appear at
 * the next rebuild.
 */
package app.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.calls.AssistUtils
import app.ui3.AccessibilityActionDelegate
import app.ui3.AccessibilityDelegate
import app.ui3.Density
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.util.dpToPx
import app.util.IconViewFactory
import app.domain2.FieldDef
import app.media.UiHelpers
import com.synoria.capture.R

/**
 * Picker that expands IN PLACE rather than opening a dialog on top.
 */
internal class ExpandableChoiceView(
    ctx: Context,
    name: String,
    spec: FieldDef,
) : BaseField(ctx, name, spec) {

    var expanded = false
    private var selected: String = ""
    var options: List<Pair<String, String>> = emptyList()
    private val choiceList = AssistUtils.newLinearLayout(ctx, LinearLayout.VERTICAL)
    var enabled = true

    override fun onDisabledChanged(v: Boolean) {
        // Returns early when nothing changed, which saves a rebuild.
        if (enabled == v) return
        enabled = v
        // Turning the field off also closes the open list, so no option rows stay on screen.
        if (!v) expanded = false
        rebuild()
    }

    override fun getValue(): Any = selected

    /**
     * Null counts as "", so matchesValue(null) is true while nothing is selected.
     */
    override fun matchesValue(v: Any?) = selected == (v?.toString() ?: "")

    override fun applyValue(v: Any?) {
        // Null is stored as "". The rebuild moves the header text and the check mark to the new
        // key.
        selected = v?.toString() ?: ""
        rebuild()
    }

    /** The option's label, or the key itself when no option has it; a dash when that is empty. */
    fun labelFor(key: String): String {
        // With options [("a","Apple"),("b","")], "a" gives "Apple", "b" gives "—", and an unknown
        // "z" gives "z".
        val option = options.firstOrNull { it.first == key }
        return if (option != null) option.second.ifEmpty { "—" } else key.ifEmpty { "—" }
    }

    /** The density chosen in the settings, read once and then cached. */
    private fun currentDensity(): Density {
        // The cache is shared through DesignSettings and is never cleared here, so a later change
        // to the preference is not seen by this method.
        DesignSettings.cachedDensity?.let { return it }
        val key = DesignSettings.prefs?.getString("density", "compact") ?: "compact"
        // A missing or unknown key falls back to COMPACT.
        val density = Density.values().firstOrNull { it.key == key } ?: Density.COMPACT
        DesignSettings.cachedDensity = density
        return density
    }

    fun rebuild() {
        // Old rows and their click listeners are thrown away. Nothing from an earlier build is
        // reused.
        choiceList.removeAllViews()
        val density = currentDensity()
        // Header row — the picker itself.
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, density.rowMinDp.toFloat()).toInt()
            isClickable = true; isFocusable = true
            isEnabled = enabled
        }
        header.addView(
            TextStyles.newText(context, labelFor(selected), TextStyle2.Body, theme.text),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        val chevron = IconViewFactory.createIcon(context, R.drawable.ic_chevron_down, theme.icon, 20)
        // The chevron points up while the list is open.
        chevron.rotation = if (expanded) 180f else 0f
        header.addView(chevron)
        // For example, label "Stage" with the selected option labelled "Won" while closed gives
        // "Stage, Won. Expand the list.".
        header.contentDescription = buildString {
            append(label); append(", "); append(labelFor(selected))
            append(". "); append(if (expanded) "Collapse" else "Expand"); append(" the list.")
        }
        header.isFocusable = true
        header.accessibilityDelegate = AccessibilityDelegate()
        // A tap flips open/closed and redraws.
        header.setOnClickListener { expanded = !expanded; rebuild() }
        choiceList.addView(header)

        if (expanded) {
            val panel = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = ThemedViews.createDefaultRoundedDrawable(context, theme.surface, 6, 0, 24)
                ThemedViews.clipToRoundedOutline(this)
            }
            options.forEachIndexed { i, (key, label) ->
                if (i > 0) panel.addView(View(context).apply {
                    setBackgroundColor(theme.divider)
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = context.dpToPx(density.rowMinDp)
                    setPaddingRelative(context.dpToPx(14), 0, context.dpToPx(14), 0)
                    isClickable = true
                }
                row.addView(
                    TextStyles.newText(
                        context, label.ifEmpty { "—" },
                        if (key == selected) TextStyle2.SubheadStrong else TextStyle2.Subhead,
                        if (key == selected) theme.accent else theme.text,
                    ),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
                if (key == selected) {
                    row.addView(IconViewFactory.createIcon(context, R.drawable.ic_check, theme.accent, 20))
                }
                // RadioButton so a helper announces "one of N, selected".
                row.accessibilityDelegate = AccessibilityActionDelegate(
                    "android.widget.RadioButton", 0,
                ) { key == selected }
                row.contentDescription = label.ifEmpty { "None" }
                row.isFocusable = true
                // Choosing an option also closes the list.
                row.setOnClickListener { selected = key; expanded = false; rebuild() }
                panel.addView(row)
            }
            choiceList.addView(panel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                // This gives an 8dp gap between the header and the open list.
                topMargin = UiHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt()
            })
        }
    }

    init {
        // choiceList starts empty. The header appears only after the first rebuild, for example
        // one started by applyValue.
        addContent(choiceList)
    }
}
