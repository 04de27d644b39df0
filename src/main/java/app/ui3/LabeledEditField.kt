/*
 * Builds one text field from an EditText, a label TextView and a clear icon stacked in a
 * FrameLayout, with a footnote TextView below it for helper or error text. Focus changes and text
 * edits both go through updateLabelState. That method shows or hides the clear icon, repaints the
 * border through updateActiveState, recolors the label, and moves the label only when its floated
 * state flips. The error and helper setters share refreshHelperText, where an error takes
 * precedence. labelFloated remembers the last placement, so repeated updates skip the move.
 */
package app.ui3

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.color.ColorUtils
import app.media.UiHelpers
import app.util.DesignSettings
import app.util.HapticFeedback
import app.util.IconViewFactory
import com.synoria.capture.R
import kotlin.math.max

/**
 * Floating-label text field. The label sits inside the field and
 * animates up to a smaller top position when the user focuses or has text.
 */
class LabeledEditField @JvmOverloads constructor(
    ctx: Context,
    val label: String,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    private val lines: Int = 1
) : LinearLayout(ctx) {

    /**
     * The theme colors are read once at construction, and every later repaint reuses them.
     */
    private val theme: ThemeColors = DesignSettings.getThemeColorsFor(ctx)
    /**
     * The EditText is public, so callers can reach it directly; text and observeText read and
     * write through it.
     */
    val edit: EditText = EditText(ctx)
    private val labelView: TextView = TextView(ctx)
    private val container: FrameLayout = FrameLayout(ctx)
    private val helperView: TextView = TextView(ctx)
    /**
     * Assigned in init, because its setup needs the label text and a click handler that refers
     * back to this field.
     */
    private val clearButton: ImageView

    /**
     * Starts false; init sets it to true just before its updateLabelState call, so the first
     * update always places the label.
     */
    private var labelFloated: Boolean = false
    /**
     * Changing the helper only redraws the footnote; if an error is set, the error still hides the
     * helper.
     */
    var helper: String? = null
        set(value) { field = value; refreshHelperText() }
    var error: String? = null
        set(value) {
            field = value
            updateActiveState()
            refreshHelperText()
            // The haptic and the announcement run on every non-null assignment, including one that
            // repeats the same message.
            if (value != null) {
                HapticFeedback.performErrorHaptic(this)
                announceForAccessibility(value)
            }
        }

    init {
        orientation = VERTICAL
        DesignSettings.dpToPixels(context, 1)
        val c = theme
        val hintColor = c.hintColor

        // This is a placeholder background: the updateLabelState call at the end of init reaches
        // updateActiveState, which replaces it with a RoundedBorderDrawable.
        container.background = ThemedViews.createThemedIconBoxDrawable(
            context, c.surfaceColor, 6, c.idleColor
        )

        edit.background = null
        // The multi-line flag is ORed onto the caller's input type only when more than one line is
        // requested.
        edit.inputType = inputType or
            (if (lines > 1) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0)
        if (lines > 1) {
            edit.minLines = lines
            // The field grows past its minimum height, up to six extra lines (lines = 3 allows 9),
            // before it scrolls.
            edit.maxLines = lines + 6
            edit.gravity = android.view.Gravity.TOP or android.view.Gravity.START
        } else {
            edit.isSingleLine = true
        }
        TextStyles.applyEditText(edit, TextStyle.Body, c.textColor)
        edit.setHintTextColor(hintColor)
        edit.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // The 24dp top padding leaves room for the floated label above the typed text, and the
        // 48dp end padding keeps the text out from under the 48dp clear button.
        val cleanPadH = DesignSettings.dpToPixels(context, 16)
        val cleanPadTop = DesignSettings.dpToPixels(context, 24)
        val cleanPadBot = DesignSettings.dpToPixels(context, 8)
        val cleanPadEnd = DesignSettings.dpToPixels(context, 48)
        edit.setPaddingRelative(cleanPadH, cleanPadTop, cleanPadEnd, cleanPadBot)
        val minHeight = DesignSettings.dpToPixels(context, 60)
        edit.minHeight = minHeight
        // An alpha of 68 out of 255 gives a faint selection tint in the focus color.
        edit.highlightColor = ColorUtils.setAlphaComponent(c.focusColor, 68)
        edit.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // The floating label is hidden from accessibility, so the field carries it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) info.hintText = label
            }
        }
        container.addView(edit, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ))

        TextStyles.applyEditText(labelView, TextStyle.Body, hintColor)
        labelView.text = label
        labelView.isClickable = false
        labelView.importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Scale from the start edge so the floated label stays aligned.
        labelView.pivotX = 0f
        val labelLp = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        labelLp.marginStart = DesignSettings.dpToPixels(context, 16)
        // The 18dp top margin sets the label's resting position inside the 60dp minimum height;
        // updateLabelState shifts it from there with translationY.
        labelLp.topMargin = DesignSettings.dpToPixels(context, 18)
        container.addView(labelView, labelLp)

        clearButton = IconViewFactory.create(context, R.drawable.ic_close, hintColor, 16).apply {
            // 14dp of padding on each side fits the icon inside the 48x48dp touch box set below.
            val pad = DesignSettings.dpToPixels(context, 14)
            setPaddingRelative(pad, pad, pad, pad)
            visibility = android.view.View.GONE
            importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES
            contentDescription = "Clear $label"
            // This goes through the text setter, so the label state and every observeText callback
            // update as well.
            setOnClickListener { this@LabeledEditField.text = "" }
            isClickable = true
        }
        // The button is anchored at the top end, over the 48dp end padding reserved on the
        // EditText.
        val clearLp = FrameLayout.LayoutParams(
            DesignSettings.dpToPixels(context, 48), DesignSettings.dpToPixels(context, 48),
            Gravity.TOP or Gravity.END
        )
        container.addView(clearButton, clearLp)

        addView(container, ThemedViews.createLayoutParams())

        TextStyles.applyEditText(helperView, TextStyle.Footnote, hintColor)
        helperView.visibility = android.view.View.GONE
        helperView.setPaddingRelative(
            DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 4),
            DesignSettings.dpToPixels(context, 16), 0
        )
        addView(helperView, ThemedViews.createLayoutParams())

        // This fires on both gaining and losing focus, so the border, clear button and label track
        // focus in either direction.
        edit.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> updateLabelState(animated = true) }
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                updateLabelState(animated = true)
            }
        })
        labelFloated = true
        updateLabelState(animated = false)
    }

    /**
     * The setter's setText triggers the afterTextChanged watcher, which updates the label with
     * animation and also fires observeText callbacks, before the explicit call below runs.
     */
    var text: String
        get() = edit.text.toString()
        set(v) {
            edit.setText(v)
            updateLabelState(animated = false)
        }

    /** Sets [text]; null empties the field. */
    fun setText(v: CharSequence?) { text = v?.toString() ?: "" }

    /** Forwards every text change to [onChange] with the current EditText
     *  value. Each call adds another watcher, so several observers can
     *  subscribe independently. */
    fun observeText(onChange: (String) -> Unit) {
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // This reads the EditText itself rather than the Editable argument, so the
                // callback receives a plain String snapshot.
                onChange(edit.text.toString())
            }
        })
    }

    /**
     * An error beats the helper. With helper "8+ chars" and error "Too short", the footnote shows
     * "Problem: Too short" in the error color; clearing the error brings back "8+ chars" in the
     * hint color. With both null, the view is GONE and takes no space.
     */
    private fun refreshHelperText() {
        val err = error
        val help = helper
        when {
            err != null -> {
                helperView.text = "Problem: $err"
                helperView.setTextColor(theme.errorColor)
                helperView.visibility = android.view.View.VISIBLE
            }
            help != null -> {
                helperView.text = help
                helperView.setTextColor(theme.hintColor)
                helperView.visibility = android.view.View.VISIBLE
            }
            else -> helperView.visibility = android.view.View.GONE
        }
    }

    /** Repaints the container border for the current focus and error state. */
    private fun updateActiveState() {
        val isError = error != null
        // An error overrides focus: a focused field with an error gets the error border, not the
        // focus border.
        val isActive = edit.hasFocus() && error == null
        val withThickness = !isError && !isActive
        val borderColor = when {
            isError -> theme.errorColor
            isActive -> theme.focusColor
            else -> theme.idleColor
        }
        // Only the idle border is 1dp; the error and focused borders are 1.5dp.
        val borderThickness = if (withThickness) 1f else 1.5f
        val radius = DesignSettings.dpToPixelsFloat(context, 6) * DesignSettings.cornerScale()
        // A border color of 0 draws no stroke at all; otherwise max keeps the stroke at least 1
        // pixel wide on low-density screens.
        val strokeWidth = if (borderColor != 0) {
            max(1, DesignSettings.dpToPixels(context, borderThickness))
        } else {
            0
        }
        container.background = RoundedBorderDrawable(theme.surfaceColor, radius, strokeWidth, borderColor)
    }

    /**
     * This is public and idempotent: calling it with no change only recolors the label and
     * refreshes the clear button and border.
     */
    fun updateLabelState(animated: Boolean) {
        // Focus alone counts here, so tapping into an empty field floats the label just as typed
        // text does.
        val hasText = if (edit.hasFocus() || edit.text.isNotEmpty()) true else false
        // The clear icon appears only while the field is focused and non-empty; an unfocused field
        // with text hides it.
        clearButton.visibility = if (edit.hasFocus() && edit.text.isNotEmpty())
            android.view.View.VISIBLE else android.view.View.GONE
        // Container border tracks focus + error state.
        updateActiveState()
        // Floated and focused uses the focused label color; otherwise the
        // muted hint color so unfocused fields stay in the background.
        val labelColor = if (hasText && edit.hasFocus()) theme.focusedLabelColor else theme.hintColor
        labelView.setTextColor(labelColor)
        // The early return keeps repeated focus or text events from restarting the animation once
        // the label is already in place.
        if (hasText == labelFloated) return
        labelFloated = hasText

        // When floated, the label shrinks to 78% and rises 10dp. At rest it sits 6dp lower in
        // single-line fields and at 0 in multi-line ones.
        val scale = if (hasText) 0.78f else 1f
        val translateY = if (hasText) {
            // Active state: pull the label up toward the top of the field.
            -UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 10f)
        } else {
            // Idle state: single-line fields drop the label slightly lower.
            val offset = if (lines <= 1) 6 else 0
            UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, offset.toFloat())
        }
        // With reduce-motion on, or for non-animated calls, the label jumps straight to its target
        // scale and offset.
        if (animated && !DesignSettings.isReduceMotion(context)) {
            labelView.animate()
                .scaleX(scale).scaleY(scale).translationY(translateY)
                .setDuration(150)
                .setInterpolator(Animations.DECELERATE_INTERPOLATOR)
                .start()
        } else {
            labelView.scaleX = scale
            labelView.scaleY = scale
            labelView.translationY = translateY
        }
    }
}

/** The labelled text field under the name TaskRunner kind 26 (the default-value editor) reads it by. */
typealias SearchField = LabeledEditField
