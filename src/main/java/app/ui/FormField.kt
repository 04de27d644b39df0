/*
 * Builds one field row: a vertical root holding a header (label plus banner), then the input and
 * the message line that arrange places. Subclasses supply applyValue and getValue. setValue wraps
 * applyValue in the updating flag, so a reset called while a value is being applied is ignored.
 * The touched, hasValue and hasError flags are public state for whoever listens on onChange, which
 * fires after every value, touch or error change. A subclass must call arrange once after creating
 * its input, since only then do the input and message line join root.
 */
package app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.AssistUtils
import app.capture.model.FieldSpec
import app.capture.model.OdooModels
import app.ui3.Density
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import app.media.UiHelpers
import app.util.DesignSettings
import app.util.FieldRows

/** Base for one labeled field row: a label with a banner beside it and a
 *  message line that shows a friendly problem text or nothing. Subclasses
 *  supply the input. */
internal abstract class FormField(
    ctx: Context,
    val spec: FieldSpec,
) {
    val context: Context = ctx
    val theme: ThemeColors = DesignSettings.getThemeColorsFor(context)
    /**
     * Fired by setValue, markTouched and showError, so one reset fires it twice.
     */
    var onChange: (() -> Unit)? = null
    /**
     * Once true, setValue ignores new values unless force is passed.
     */
    var touched = false
    var hasValue = false
    var hasError = false
    val root: LinearLayout =
        AssistUtils.newVerticalLayout(context, 1)
    protected val label: TextView =
        TextStyles.createStyledText(context, FieldText.withRequiredMark(spec.label.orEmpty(), spec.required),
            TextStyle2.Caption, theme.secondaryText).apply {
            contentDescription = FieldText.withRequiredHint(spec.label.orEmpty(), spec.required)
        }
    protected val errorView: TextView =
        TextStyles.createStyledText(context, "", TextStyle2.Footnote, theme.errorText).apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
    private val errorContainer: LinearLayout = ThemedViews.createAutoFilledBanner(context).apply {
        visibility = View.GONE
    }
    /**
     * True only while applyValue runs; reset checks it to skip changes caused by the field's own
     * update.
     */
    private var updating = false
    var pendingCheck = false

    init {
        FieldRows.style(root)
        // Label row: the label with the banner right after it.
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(label)
        // -2 is WRAP_CONTENT in both directions, so the banner sizes to its content after the
        // label.
        header.addView(errorContainer, LinearLayout.LayoutParams(-2, -2).apply {
            marginStart = UiHelpers.dpToPx(context, 1, 8f).toInt()
        })
        root.addView(header)
        // -1 makes the row fill the parent's width.
        root.layoutParams = LinearLayout.LayoutParams(-1, -2)
    }

    protected abstract fun applyValue(value: Any?)
    abstract fun getValue(): Any?
    open fun isEmpty(): Boolean = OdooModels.isBlankValue(getValue())
    /**
     * Returns false by default; subclasses define what valid means.
     */
    open fun isValid(): Boolean = false

    /** Sets the value unless the user already touched the field (or [force]
     *  is set), then notifies onChange. */
    fun setValue(value: Any?, force: Boolean) {
        if (touched && !force) return
        updating = true
        try {
            applyValue(value)
        } finally {
            updating = false
        }
        // A forced set always leaves hasValue false, e.g. setValue("x", false) gives true but
        // setValue("x", true) gives false.
        hasValue = !(force || OdooModels.isBlankValue(value))
        onChange?.invoke()
    }

    protected fun bindEditText(edit: EditText) {
        // The EditText needs an id so label.labelFor can point accessibility services at it.
        if (edit.id == View.NO_ID) edit.id = View.generateViewId()
        label.labelFor = edit.id
        edit.setOnFocusChangeListener(FocusValidationListener(this, 1, edit))
        root.addOnLayoutChangeListener(TouchAreaExpander(this, edit, 1))
    }

    protected fun markTouched() {
        touched = true
        onChange?.invoke()
    }

    fun reset() {
        if (updating) return
        // Marking touched means later non-forced setValue calls are ignored; the value flag and
        // the message are then cleared.
        markTouched(); hasValue = false; showError(null)
    }

    fun showError(msg: String?) {
        hasError = !msg.isNullOrEmpty()
        // A message shows as "Problem: " followed by its friendly form; null or empty hides the
        // line.
        errorView.text = if (msg.isNullOrEmpty()) "" else "Problem: " + FieldText.toFriendlyError(msg)
        errorView.visibility = if (msg.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A rounded error-border background marks the row while a message is shown.
        root.background = if (msg.isNullOrEmpty()) null
        else {
            val border = theme.errorBorder

            ThemedViews.createDefaultRoundedDrawable(
                context,
                border,
                0,
                0,
                24
            )
        }
        onChange?.invoke()
    }

    /** Puts the input beside the label in one row when [selected]; else
     *  stacks the input and the message line under the label. */
    fun arrange(input: View, selected: Boolean) {
        if (selected) {
            // Child 0 is the header built in init, which is moved into the new row so the label
            // and banner sit beside the input.
            val labelView = root.getChildAt(0)
            root.removeViewAt(0)
            root.setPaddingRelative(
                app.ui.AssistantUi.dpToPx(context, 16),
                app.ui.AssistantUi.dpToPx(context, 2),
                app.ui.AssistantUi.dpToPx(context, 16),
                app.ui.AssistantUi.dpToPx(context, 2)
            )
            root.minimumHeight = 0
            TextStyles.applyStyle(label, TextStyle2.Subhead, theme.secondaryText)
            label.maxLines = 2
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Cached density, read once from the "density" preference.
                var density = DesignSettings.density
                if (density == null) {
                    val prefs = DesignSettings.prefs
                    val key = if (prefs != null) prefs.getString("density", "compact") else "compact"
                    // An unknown stored key falls back to COMPACT, and the result is cached for
                    // later rows.
                    density = Density.values().firstOrNull { it.key == key } ?: Density.COMPACT
                    DesignSettings.density = density
                }
                minimumHeight = app.ui.AssistantUi.dpToPx(
                    context,
                    density.minHeightDp()
                )
            }
            // The label column takes 36% of the screen width, clamped to 88–140 dp; where 140 dp
            // is 420 px, a 1440 px screen gives 518 px, capped to 420.
            val third =
                (context.resources.displayMetrics.widthPixels * 0.36f).toInt()
                    .coerceAtLeast(app.ui.AssistantUi.dpToPx(context, 88))
                    .coerceAtMost(app.ui.AssistantUi.dpToPx(context, 140))
            row.addView(labelView, LinearLayout.LayoutParams(third, LinearLayout.LayoutParams.WRAP_CONTENT))
            val slot = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            input.minimumHeight = 0
            slot.addView(input, LinearLayout.LayoutParams(-1, -2))
            slot.addView(errorView, LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = app.ui.AssistantUi.dpToPx(context, 8)
            })
            // Width 0 with weight 1 lets the input slot take all width left after the label
            // column.
            row.addView(slot, LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginStart =
                    app.ui.AssistantUi.dpToPx(context, 8)
            })
            root.addView(row, LinearLayout.LayoutParams(-1, -2))
        } else {
            app.ui.AssistantUi.setMargins(
                input,
                context,
                2,
                null,
                null,
                null,
                28
            )
            // In the stacked layout, the input and message line go below the header in that order.
            root.addView(input)
            root.addView(errorView)
        }
    }

    /** [arrange] under the name the phone lookup calls. */
    fun setBody(input: View, selected: Boolean) = arrange(input, selected)

    // The names the simple form (DuplicateCheckPanel, FormWidget) reads.
    /** The row itself. */
    val view: LinearLayout get() = root
    val container: LinearLayout get() = root
    /** The value was filled in by the app ([hasValue]), not typed. */
    fun isDefault(): Boolean = hasValue
    val edited: Boolean get() = touched
    val invalid: Boolean get() = hasError
    val isPendingCheck: Boolean get() = pendingCheck
}
