/*
 * Base for one form field: init builds a vertical container whose first child is a label row, and
 * a subclass then places its input with addContent, stacking input, help and error text below, or
 * buildRow, putting them to the right of the label. setError and updateBackground show the error
 * state, and update(v) raises updating around applyValue so clearError stays silent while code
 * sets a value.
 */
package app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.AssistUtils
import app.color.ColorUtils as Colors
import app.domain2.FieldDef
import units.DisplayUnits
import app.ui3.Density
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.media.UiHelpers

abstract class BaseField(
    ctx: Context,
    name: String,
    val spec: FieldDef
) {
    val context: Context = ctx
    val fieldName: String = name
    /**
     * Starts null, so the first setDisabled call passes its equality check and applies whether it
     * is true or false.
     */
    var disabled: Boolean? = null
    var pending: Boolean? = null
    var readOnly: Boolean = false
    var masked: Boolean = false
    var text: String
    var hasError: Boolean = false
    /**
     * True only while update(v) runs applyValue; clearError checks it and does nothing then.
     */
    var updating: Boolean = false
    val theme = DesignSettings.getThemeColorsFor(context)
    val container: LinearLayout = AssistUtils.newVerticalLayout(context, 1)
    var task: (() -> Unit)? = null
    /** Runs after each edit by the user, as [task] does (FieldListEditor's child edit). */
    var dismissAction: (() -> Any?)? = null
    val label: TextView
    val hintRow: LinearLayout
    val errorText: TextView
    val helpText: TextView

    /**
     * The label row is added first so it is child 0 of container, which buildRow takes for
     * granted.
     */
    init {
        label = TextStyles.createStyledText(context, spec.label, TextStyle2.Caption, theme.textSecondary)
        hintRow = ThemedViews.createAutoFilledBanner(context).apply {
            visibility = View.GONE
        }
        errorText = TextStyles.createStyledText(context, "", TextStyle2.Footnote, theme.danger).apply {
            visibility = View.GONE
            // A polite live region makes screen readers announce new error text set by setError
            // without interrupting.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        helpText = TextStyles.createStyledText(context, "", TextStyle2.Footnote, theme.textSecondary).apply {
            visibility = View.GONE
        }
        text = spec.label
        UiHelpers.applyPadding(container)

        container.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(label, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0f
            ))
            addView(hintRow, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = DisplayUnits.toPx(context, 1, 8f).toInt()
            })
        })

        container.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        label.contentDescription = spec.label
    }

    // Ties the label to the input for accessibility and keeps it in sync with layout and focus.
    fun linkLabel(input: EditText) {
        // labelFor needs a real id, so one is generated when the input has none.
        if (input.id == View.NO_ID) {
            input.id = View.generateViewId()
        }
        label.labelFor = input.id
        container.addOnLayoutChangeListener(TouchAreaExpander(this, input, 0))
        // The focus listener already on the input is handed to FocusValidationListener, so it is
        // wrapped rather than dropped.
        val previousListener = input.onFocusChangeListener
        input.onFocusChangeListener = FocusValidationListener(previousListener, 0, this)
    }

    /**
     * Stacks input, helpText and errorText below the label row. buildRow adds the same two text
     * views, and Android rejects a view that already has a parent, so a field uses only one of the
     * two.
     */
    fun addContent(input: View) {
        ViewFactory.setMargins(input, context, 2, null, null, null, 28)
        container.addView(input)
        container.addView(helpText)
        container.addView(errorText)
    }

    fun buildRow(input: View) {
        // Child 0 is the whole label row from init, so the hint banner moves along with the label.
        val originalLabel = container.getChildAt(0)
        container.removeViewAt(0)

        container.setPaddingRelative(ViewFactory.dpToPx(context, 16), ViewFactory.dpToPx(context, 2), ViewFactory.dpToPx(context, 16), ViewFactory.dpToPx(context, 2))
        // Minimum height is reset so the row's density-based minimum sets the height instead.
        container.minimumHeight = 0

        TextStyles.applyStyle(label, TextStyle2.Subhead, theme.textSecondary)
        label.maxLines = 2

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The density is read from the preferences once and then cached.
            var density = DesignSettings.density
            if (density == null) {
                val prefs = DesignSettings.prefs
                val key = if (prefs != null) prefs.getString("density", "compact") else "compact"
                density = Density.values().firstOrNull { it.key == key } ?: Density.COMPACT
                DesignSettings.density = density
            }
            minimumHeight = ViewFactory.dpToPx(context, density.rowHeightDp())
        }

        // The label column is 36% of screen width clamped between 88 dp and 140 dp: on a 1440 px
        // screen where those are 264 px and 420 px, 518 px becomes 420.
        val labelWidth = (context.resources.displayMetrics.widthPixels * 0.36f).toInt()
        val minW = ViewFactory.dpToPx(context, 88)
        val maxW = ViewFactory.dpToPx(context, 140)

        row.addView(originalLabel, LinearLayout.LayoutParams(
            if (labelWidth < minW) minW else if (labelWidth > maxW) maxW else labelWidth,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        val rightCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            input.minimumHeight = 0
            addView(input, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            addView(helpText)
            addView(errorText, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = ViewFactory.dpToPx(context, 8) })
        }

        // Width 0 with weight 1 lets this column take all the width left after the label.
        row.addView(rightCol, LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ).apply { marginStart = ViewFactory.dpToPx(context, 8) })

        container.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Skipped entirely during update(v), so setting a value from code neither hides the error nor
     * fires task or dismissAction.
     */
    fun clearError() {
        if (!updating) {
            setError(null)
            task?.invoke()
            dismissAction?.invoke()
        }
    }

    fun setError(msg: String?) {
        // Null and empty both count as no error; any other text becomes "Problem: " plus its
        // friendly form and shows the error line.
        hasError = !msg.isNullOrEmpty()
        val errText = if (hasError) "Problem: ${FieldText.toFriendlyError(msg ?: "")}" else ""
        errorText.text = errText
        errorText.visibility = if (hasError) View.VISIBLE else View.GONE
        updateBackground()
    }

    fun updateBackground() {
        val colors = theme
        // An error wins over readOnly; with neither, the background is removed. Changing readOnly
        // alone does not redraw until this runs.
        val bg = when {
            hasError -> ThemedViews.createDefaultRoundedDrawable(context, colors.dangerContainer, 0, 0, 24)
            readOnly -> ThemedViews.createDefaultRoundedDrawable(context, Colors.withAlpha(colors.surfaceVariant, if (colors.isDark) 170 else 204), 0, 0, 24)
            else -> null
        }
        container.background = bg
    }

    /** Whether the input has focus; [update] shows it on the label. */
    var focused = false

    fun update() {
        // Setting focused changes nothing on screen until this is called.
        label.setTextColor(if (focused) theme.focusedLabelColor else theme.textSecondary)
    }

    fun update(v: Any?) {
        // When matchesValue says v is already shown, nothing is applied and updating is never set.
        if (matchesValue(v)) return
        updating = true
        try {
            applyValue(v)
        } finally {
            updating = false
        }
    }

    fun setDisabled(d: Boolean) {
        if (disabled == d) return
        disabled = d
        // Subclasses receive the enabled state, the inverse of d; the container dims to 60% when
        // disabled.
        onDisabledChanged(!d)
        container.alpha = if (d) 0.6f else 1.0f
    }

    fun setDisplayText(text: String, marked: Boolean) {
        this.text = text
        masked = marked
        val displayLabel = FieldText.withRequiredMark(text, marked)
        // text and masked are always stored, but the label and its description are rewritten only
        // when the marked label text differs.
        if (label.text.toString() != displayLabel) {
            label.text = displayLabel
            label.contentDescription = FieldText.withRequiredHint(text, marked)
        }
    }

    open fun onAttached() {}

    open fun getHelpText(): String? = null

    abstract fun onDisabledChanged(enabled: Boolean)
    abstract fun getValue(): Any?
    abstract fun matchesValue(v: Any?): Boolean
    abstract fun applyValue(v: Any?)
}
