package app.ui3

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.util.appCompatImageView
import app.util.dpToPx
import app.util.getDensityValue
import app.util.getPaddingForHeight
import app.util.getThemeColorsFor
import com.synoria.capture.R

/**
 * Dropdown field for enum-like choices.
 *
 * A clickable filled row that always shows "title: selection" with a trailing chevron;
 * tapping it opens the list of options to choose from.
 *
 * [selectedIndex] is public so a rebuilt field can re-show the current selection
 * rather than its initial option.
 */
internal class DropdownField(
    ctx: Context,
    val title: String,
    val options: List<String>,
    var selectedIndex: Int,
    private val listener: (Int) -> Unit,
) : LinearLayout(ctx) {

    /**
     * Holds the whole "title: selection" text; only updateLabel writes it.
     */
    private val valueView: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // onMeasure enforces the same 48dp floor again after children are measured.
        minimumHeight = ctx.dpToPx(48) // 48dp touch target
        val c = ctx.getThemeColorsFor()
        background = ThemedViews.createDefaultInsetRipple(
            ctx, c.controlFill, c.controlHighlight, getDensityValue()
        )
        val padH = ctx.dpToPx(14)
        val padV = ctx.dpToPx(getPaddingForHeight(getDensityValue()))
        setPaddingRelative(padH, padV, ctx.dpToPx(10), padV)
        isClickable = true
        isFocusable = true

        val tv = Scale.createTextView(ctx, "", TextStyle2.Footnote, c.textPrimary)
        tv.maxLines = 1
        tv.ellipsize = TextUtils.TruncateAt.END
        valueView = tv
        addView(
            tv, LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
        )

        val chev = appCompatImageView(
            ctx, R.drawable.ic_chevron_down, c.iconTint, 16
        )
        addView(
            chev,
            LayoutParams(ctx.dpToPx(16), ctx.dpToPx(16)).apply {
                marginStart = ctx.dpToPx(4)
            }
        )

        setOnClickListener {
            // State and label change before the listener runs, so the listener sees the field
            // already showing choice i.
            showOptionsDialog(ctx, title, options, selectedIndex) { i ->
                selectedIndex = i
                updateLabel()
                listener(i)
            }
        }
        // Sets the first label and content description before the field is ever shown.
        updateLabel()
    }

    // Falls back to the first option (or nothing) when the index is out of range.
    fun updateLabel() {
        // An out-of-range selectedIndex shows the first option; with no options it shows just
        // "title: ".
        valueView.text = "$title: " + (options.getOrNull(selectedIndex) ?: options.firstOrNull() ?: "")
        // Built from the label text, so this must run after the text is set.
        contentDescription = "${valueView.text}. Tap to change."
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val minH = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 48f, context.resources.displayMetrics
        ).toInt() // minimum touch target
        // Only raises the height, never lowers it. At density 2.0, minH is 96px.
        if (measuredHeight < minH) setMeasuredDimension(measuredWidth, minH)
    }

    /** The selection listener, for the long-press picker (DialogClickListener2). */
    val onPick: (Int) -> Unit get() = listener
}
