/*
 * Builds Android views styled from DesignSettings' theme colours and density, converting all sizes
 * from dp. Theme, density and spacing are read once when the kit is created, so views reflect the
 * settings at that moment. The builders are layered: cards start from createColumn, chips and link
 * rows from createText, scroll rows from createRow, and nearly all margins come from
 * createLayoutParams. The methods near the end only forward to these builders under other names.
 * Selection state for chips and radio buttons lives in the view's tag.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import com.synoria.capture.R
import app.SectionHeaderResult
import app.util.DesignSettings
import app.util.IconButtons
import app.ui3.AccentColor
import app.ui3.AccessibilityActionDelegate
import app.ui3.AccessibilityDelegate
import app.ui3.ButtonKind
import app.ui3.ButtonSize
import app.ui3.ChevronAccessory
import app.ui3.Density
import app.ui3.HeaderBar
import app.ui3.SettingsRow
import app.ui3.ToggleState
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.calls.TimeInputWatcher
import app.media.UiHelpers
import androidx.core.view.ViewCompat

// Builds the themed views used by the settings and capture screens.
class WidgetKit(val context: Context) {
    /**
     * colors and theme come from the same call and are used interchangeably by the builders below.
     */
    val colors = DesignSettings.getThemeColorsFor(context)
    val theme = DesignSettings.getThemeColorsFor(context)
    /**
     * Multiplies dp values for header padding and preference top margins before they are converted
     * by dp.
     */
    val density = DesignSettings.getDensity().scale
    /**
     * Vertical card padding in dp: 12 for COMFORTABLE density, 8 for every other density.
     */
    val spacing = if (DesignSettings.getDensity() == Density.COMFORTABLE) 12 else 8
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Accepts any Number by going through Float, and the converted size is truncated toward zero
     * by toInt.
     */
    fun dp(value: Number): Int = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, value.toFloat()).toInt()

    /**
     * Writes the state into the tag, which the radio button's accessibility delegate reads back;
     * selected text uses weight 600, unselected 400.
     */
    fun styleSelected(tv: TextView, selected: Boolean) {
        tv.tag = selected
        ThemedViews.applyButtonStyle(tv, selected, true)
        tv.typeface = TextStyles.getTypeface(if (selected) 600 else 400)
    }

    fun makeBackground(fillColor: Int, radiusDp: Int): Drawable =
        ViewFactory.createRoundedBackground(context, fillColor, radiusDp, 0)

    fun createColumn(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPaddingRelative(dp(0), dp(0), dp(0), dp(0))
    }

    /**
     * With lines > 1 the field is multi-line, top-aligned and grows from lines to lines + 6 (lines
     * = 3 gives 3 to 9); otherwise it is forced to one line.
     */
    fun createEditText(hintText: String, inputType: Int = InputType.TYPE_CLASS_TEXT, lines: Int = 1): EditText {
        val c = theme
        val ctx = context
        val x = colors

        return EditText(ctx).apply {
            hint = hintText
            // The hint doubles as the content description, so screen readers announce it even
            // after text is entered.
            contentDescription = hintText
            setInputType(if (lines > 1) inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE else inputType)
            if (lines > 1) {
                minLines = lines
                maxLines = lines + 6
                gravity = Gravity.TOP or Gravity.START
            } else {
                setSingleLine(true)
            }
            TextStyles.applyTextSize(this, 14.5f)
            setTextColor(x.textColor)
            setHintTextColor(x.hintColor)
            minHeight = dp(48)
            setPaddingRelative(dp(14), dp(10), dp(14), dp(10))
            background = ThemedViews.createRoundedDrawable(ctx, c.surface, 6, c.outline)
            // Shows a search action on the keyboard and suppresses the full-screen extract editor.
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEARCH
        }
    }

    fun createChip(label: CharSequence, selected: Boolean): TextView {
        val c = theme
        val ctx = context
        // Size 14 is below createText's 14.5 threshold, so chips keep exactly 14sp.
        return createText(label, 14f, if (selected) c.selectedText else colors.textColor, bold = false).apply {
            setPaddingRelative(dp(14), dp(12), dp(14), dp(12))
            background = ThemedViews.createRoundedDrawable(ctx, if (selected) c.selectedFill else c.chipFill, 8)
        }
    }

    /**
     * The value returned by onClick is ignored; compact buttons are cut to one line with an end
     * ellipsis.
     */
    fun createButton(text: String, primary: Boolean, compact: Boolean, onClick: () -> Any?): TextView {
        val b = TextView(context).apply {
            this.text = text
            contentDescription = text
            ThemedViews.applyStyledButton(this, if (primary) ButtonKind.Primary else ButtonKind.Secondary, if (compact) ButtonSize.COMPACT else ButtonSize.STANDARD)
            if (compact) {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            contentDescription = text
            isFocusable = true
            accessibilityDelegate = AccessibilityDelegate()

            setOnClickListener { onClick() }
        }
        return b
    }

    /**
     * Corners use an 8dp radius, and vertical padding follows spacing (8 or 12dp).
     */
    fun createCard(fillColor: Int): LinearLayout = createColumn().apply {
        background = makeBackground(fillColor, 8)
        setPaddingRelative(dp(16), dp(spacing), dp(16), dp(spacing))
    }

    /**
     * A click only calls onSelect; the tag and look change only when styleSelected is called
     * again, which the delegate's checked state depends on.
     */
    fun createRadioButton(label: String, onSelect: () -> Any?, initiallyChecked: Boolean): TextView {
        val b = TextView(context).apply {
            text = label
            TextStyles.applyTextSize(this, 14f)
            gravity = Gravity.CENTER
            styleSelected(this, initiallyChecked)
            isClickable = true
            isFocusable = true

            val a11y = AccessibilityActionDelegate(
                "android.widget.RadioButton",
                0,
                { tag as? Boolean ?: false },
            )
            contentDescription = label
            isFocusable = true
            accessibilityDelegate = a11y

            // Repeats what styleSelected already stored, keeping the tag equal to
            // initiallyChecked.
            tag = initiallyChecked
            setOnClickListener { onSelect() }
        }
        return b
    }

    fun createText(text: CharSequence, sizeSp: Float, color: Int, bold: Boolean): TextView {
        val s = sizeSp
        return TextView(context).apply {
            this.text = text
            // Sizes of 16 and up shrink by 1.5 (16 to 14.5, 18 to 16.5), sizes from 14.5 up to 16
            // become 14, smaller sizes pass unchanged.
            TextStyles.applyTextSize(this, if (s >= 16f) s - 1.5f else if (s >= 14.5f) 14f else s)
            setTextColor(color)
            typeface = TextStyles.getTypeface(if (bold) 600 else 400)
        }
    }

    fun createScrollRow(views: List<View>): HorizontalScrollView {
        val group = createRow().apply {
            views.forEachIndexed { index, view ->
                addView(
                    view,
                    createLayoutParams(width = LinearLayout.LayoutParams.WRAP_CONTENT, start = if (index == 0) 0 else 8)
                )
            }
        }
        return HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(group)
        }
    }

    /**
     * The header fills its parent; for non-primary sections its content gets 16dp side and bottom
     * padding, and 4dp added to its existing top padding.
     */
    fun createSection(title: String, onClick: () -> Any?, primary: Boolean): SectionHeaderResult {
        val screen = HeaderBar(context, title, { onClick() })
        screen.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (!primary) {
            val content = screen.content
            content.setPaddingRelative(dp(16), dp(4) + screen.content.paddingTop, dp(16), dp(16))
        }
        return SectionHeaderResult(screen, screen.content)
    }

    /**
     * Link-coloured bold text with a 48dp minimum height and a vertically centred label.
     */
    fun createLinkRow(label: String, onClick: () -> Any?): TextView =
        createText(label, 14f, theme.link, bold = true).apply {
            minHeight = dp(48)
            gravity = Gravity.CENTER_VERTICAL
            setPaddingRelative(dp(4), 0, dp(12), 0)
            isClickable = true
            isFocusable = true
            contentDescription = label
            contentDescription = label
            isFocusable = true
            accessibilityDelegate = AccessibilityDelegate()
            setOnClickListener { onClick() }
        }

    fun createFootnote(msg: CharSequence, color: Int): TextView =
        TextStyles.styledText(context, msg, TextStyle2.Footnote, color).apply {
            setPaddingRelative(dp(16), dp(4), dp(16), dp(4))
        }

    /** The same footnote under the parameter name IntegrationsPage passes. */
    fun createFootnote(text: String, color: Int): TextView = createFootnote(msg = text, color = color)

    /**
     * Children of a row are centred vertically.
     */
    fun createRow(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun addHeader(parent: LinearLayout, title: String) {
        val focusableAlpha = colors.textColor
        parent.addView(
            TextStyles.styledText(context, title, TextStyle2.Headline, focusableAlpha).apply {
                // Density is applied before dp conversion and truncated: at density 1.25 the top
                // padding is dp(25) and the bottom dp(10).
                setPaddingRelative(dp(4), dp((20 * density).toInt()), dp(16), dp((8 * density).toInt()))
                contentDescription = title
                // Marks the title as a heading for accessibility navigation.
                ViewCompat.setAccessibilityHeading(this, true)
            },
            createLayoutParams(),
        )
    }

    /**
     * Each stepper keeps its value in a local var captured by update, so several steppers never
     * share state; the label takes the remaining width through weight 1 and zero width.
     */
    fun createStepper(
        label: String,
        initialValue: Int,
        minValue: Int,
        maxValue: Int,
        step: Int,
        unit: String,
        onValueChanged: (Int) -> Unit,
    ): LinearLayout {
        val x = colors
        val container = createRow().apply {
            minimumHeight = dp(56)
            setPaddingRelative(dp(4), dp(4), dp(4), dp(4))
        }
        container.addView(createText(label, 16f, x.textColor, bold = false), createLayoutParams(width = 0, weight = 1f))
        var value = initialValue
        // The initial text uses formatStepperText and the initial value is not clamped, while
        // every later update writes "$value$unit" directly.
        val amount = createText(UiHelpers.formatStepperText(initialValue, unit), 16f, x.textColor, bold = true).apply {
            gravity = Gravity.CENTER; minWidth = dp(64); contentDescription = "$label: $value$unit"
        }
        // Clamps the requested value to the allowed range and reports it.
        fun update(newValue: Int) {
            // With min 0, max 10 and step 3, pressing plus at 9 asks for 12 and stores 10;
            // pressing plus again still calls onValueChanged with 10.
            value = newValue.coerceIn(minValue, maxValue)
            amount.text = "$value$unit"
            amount.contentDescription = "$label: $value$unit"
            onValueChanged(value)
        }
        val ctx = context
        val decrease = IconButtons.create(ctx, R.drawable.ic_minus, "Decrease $label") { update(value - step) }
        val increase = IconButtons.create(ctx, R.drawable.ic_plus, "Increase $label") { update(value + step) }
        container.addView(decrease)
        container.addView(amount, createLayoutParams(width = LinearLayout.LayoutParams.WRAP_CONTENT))
        container.addView(increase)
        return container
    }

    fun createSwitchPreference(title: String, summary: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit): SettingsRow {
        val ctx = context
        val row = SettingsRow(
            ctx,
            title,
            if (summary.isEmpty()) null else summary,
            null,
            R.drawable.ic_gear,
            AccentColor.Gray,
            ToggleState(checked, onCheckedChange),
            false,
            onClick = null,
        )
        val c = theme
        return row.apply {
            background = ThemedViews.rowBackground(c.surface, ThemedViews.pressedColor(c), 0, ctx, 8)
            ThemedViews.styleRow(this)
            // The top margin is (8 * density) truncated and then converted by createLayoutParams:
            // density 1.25 gives dp(10).
            layoutParams = createLayoutParams(top = (8 * density).toInt())
        }
    }

    /**
     * Built like createSwitchPreference but with a chevron instead of a toggle, and the row itself
     * handles clicks.
     */
    fun createPreference(title: String, summary: String, onClick: () -> Any?): SettingsRow {
        val ctx = context
        val row = SettingsRow(
            ctx,
            title,
            if (summary.isEmpty()) null else summary,
            null,
            R.drawable.ic_gear,
            AccentColor.Gray,
            ChevronAccessory,
            false,
            onClick = onClick,
        )
        val c = theme
        return row.apply {
            background = ThemedViews.rowBackground(c.surface, ThemedViews.pressedColor(c), 0, ctx, 8)
            ThemedViews.styleRow(this)
            layoutParams = createLayoutParams(top = (8 * density).toInt())
        }
    }

    /**
     * All margins are in dp; the weight defaults to 0 and a null weight becomes 1, so
     * createLayoutParams(weight = null) shares free space.
     */
    fun createLayoutParams(
        width: Int = LinearLayout.LayoutParams.MATCH_PARENT,
        height: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
        top: Int = 0,
        bottom: Int = 0,
        start: Int = 0,
        end: Int = 0,
        weight: Float? = 0f,
    ): LinearLayout.LayoutParams {
        val params = LinearLayout.LayoutParams(width, height, weight ?: 1f)
        params.setMargins(dp(start), dp(top), dp(end), dp(bottom))
        return params
    }

    fun bindTextChanges(editText: EditText, onChanged: (String) -> Unit) {
        // Each change reaches onChanged through a TimeInputWatcher built with 1, its value cast to
        // String.
        editText.addTextChangedListener(
            TimeInputWatcher(1) { onChanged(it as String) }
        )
    }

    // The names the company page calls these by.
    fun createLabel(text: CharSequence, sizeSp: Float, color: Int, bold: Boolean): TextView = createText(text, sizeSp, color, bold)
    /** A footnote in the error colour, or the success colour when [error] is false. */
    fun createMessage(text: CharSequence, error: Boolean): TextView = createFootnote(text, if (error) colors.error else colors.success)
    fun createHeader(parent: LinearLayout, title: String) = addHeader(parent, title)
    fun createScrollActivate(views: List<View>): HorizontalScrollView = createScrollRow(views)
    /**
     * The selected look is fixed when the chip is built; clicking only runs onClick.
     */
    fun createChip(label: CharSequence, onClick: () -> Any?, selected: Boolean): TextView =
        createChip(label, selected).apply { setOnClickListener { onClick() } }
    fun createSwitch(title: String, summary: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit): SettingsRow =
        createSwitchPreference(title, summary, checked, onCheckedChange)
    /**
     * Uses the single-line plain-text defaults of createEditText.
     */
    fun createInput(hintText: String): EditText = createEditText(hintText)
    fun onTextChanged(editText: EditText, onChanged: (String) -> Unit) = bindTextChanges(editText, onChanged)

    companion object {
        /** A stepper button's press ([CounterStepper]): the count clamped to [min]..[max], shown in [label] and reported. */
        @JvmStatic
        fun updateValue(counter: kotlin.jvm.internal.Ref.IntRef, min: Int, max: Int, label: TextView, prefix: String, suffix: String, callback: (Int) -> Unit, newValue: Int) {
            // Same clamp as the stepper's update but on a shared IntRef: with min 1, max 5, prefix
            // "x" and suffix " items", newValue 7 stores 5, shows "x5 items" and reports 5.
            counter.element = newValue.coerceIn(min, max)
            label.text = prefix + counter.element + suffix
            callback(counter.element)
        }
    }

    /** [colors] under the name the record types import reads. */
    val palette get() = colors
}
