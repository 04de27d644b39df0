package overlay

import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.actions.LayoutClickListener
import app.calls.AssistUtils
import app.odoo.sync.DeadlineBucket
import app.odoo.sync.RecordKind
import app.ui.ViewClickListener
import app.ui3.AccessibilityDelegate
import app.ui3.ButtonKind
import app.ui3.ButtonSize
import app.ui3.IconKind
import app.ui3.PressScaleListener
import app.ui3.TextStyle2
import app.ui3.ThemeColors
import app.ui3.applyBadgeStyle
import app.ui3.applyStyledButton
import app.ui3.createDefaultRoundedDrawable
import app.ui3.createRippleDrawable
import app.ui3.TextStyles
import app.ui3.overlayColor
import app.util.colors
import app.util.IconPicker
import app.functions.Task
import java.text.DateFormat
import java.util.Date

/*
 * ViewFactory — small reusable Android-view builders (LinearLayout.LayoutParams,
 * the action button, labels, the kind item, and a couple of shared lookups).
 */
internal object ViewFactory {

    /** Whole pixels for this many dp. */
    private fun Number.dp(ctx: Context): Int = dpToPx(ctx, this)

    /**
     * Linear-layout params. The margins (in dp) are only applied when a
     * [context] is given.
     */
    fun linearParams(
        width: Int = LinearLayout.LayoutParams.MATCH_PARENT,
        height: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
        context: Context? = null,
        top: Int = 0,
        bottom: Int = 0,
        start: Int = 0,
        end: Int = 0,
        weight: Float = 0f,
    ): LinearLayout.LayoutParams {
        // Weight goes straight into the constructor; the margins below are dp values converted to
        // whole pixels.
        val params = LinearLayout.LayoutParams(width, height, weight)
        // With no context every margin stays 0, so top, bottom, start and end are silently
        // ignored.
        if (context != null) {
            params.topMargin = top.dp(context)
            params.bottomMargin = bottom.dp(context)
            params.marginStart = start.dp(context)
            params.marginEnd = end.dp(context)
        }
        return params
    }

    /**
     * The tap-target factory. [label] accepts a plain String or a pre-built
     * CharSequence.
     *
     * Role: [primary] wins, then [destructive], else secondary. The label
     * doubles as the content description and the button is
     * keyboard-focusable.
     */
    fun createButton(
        ctx: Context,
        label: CharSequence,
        primary: Boolean = false,
        destructive: Boolean = false,
        onClick: () -> Unit,
    ): TextView {
        return TextView(ctx).apply {
            text = label
            // When both flags are set, primary wins and destructive is dropped.
            val kind = when {
                primary -> ButtonKind.Primary
                destructive -> ButtonKind.Destructive
                else -> ButtonKind.Secondary
            }
            applyStyledButton(kind, ButtonSize.COMPACT)
            contentDescription = label
            isFocusable = true
            accessibilityDelegate = AccessibilityDelegate()
            setOnClickListener(ViewClickListener(this, onClick, 3))
        }
    }

    /** [createButton] as the callers' default-argument form calls it; [mask] is that form's unused bit set. */
    fun createButtonWithDefaults(context: Context, label: CharSequence, selected: Boolean = false, action: () -> Any?, mask: Int = 0): TextView =
        createButton(context, label, primary = selected, onClick = { action() })

    /** Tiny centred badge label. */
    fun createLabel(context: Context, text: CharSequence, fg: Int, bg: Int): TextView {
        return TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER
            applyBadgeStyle(fg, bg)
        }
    }

    /** Styled text, capped at [maxLines] lines with an ellipsis when [maxLines] > 0. */
    fun createTextWithEllipsis(context: Context, text: CharSequence, style: TextStyle2, color: Int, maxLines: Int = 0): TextView {
        return TextStyles.createStyledText(context, text, style, color).apply {
            // Zero or a negative maxLines leaves the line count unlimited and adds no ellipsis.
            if (maxLines > 0) {
                setMaxLines(maxLines)
                ellipsize = TextUtils.TruncateAt.END
            }
        }
    }

    // --------------------------------------------------------------------
    // Kind summary
    // --------------------------------------------------------------------

    /**
     * One kind-summary item: an icon plus a "<label> <count>" caption on a
     * rounded chip. Zero-count items use the muted theme colours instead of
     * the kind's tint. With an [onClick] the chip becomes tappable.
     */
    fun createKindItem(context: Context, kind: RecordKind, count: Int, onClick: Task?): LinearLayout {
        val label = kind.label
        val colors = context.colors
        val background = colors.mutedSurface
        val uiState = colorForKind(kind)
        // Only an exact zero counts as empty; any other count, even a negative one, gets the
        // kind's tint.
        val isEmpty = count == 0
        val icon = when (kind) {
            RecordKind.PARTNER, RecordKind.APPLICANT -> IconKind.Person
            RecordKind.LEAD -> IconKind.Target
            RecordKind.TICKET -> IconKind.Ticket
            RecordKind.TASK, RecordKind.ACTIVITY -> IconKind.Tasks
            RecordKind.QUOTE, RecordKind.INVOICE -> IconKind.Note
            RecordKind.EVENT -> IconKind.Calendar
        }
        val accentColor = if (isEmpty) colors.mutedText else uiState
        val textColor = colors.secondaryText

        return AssistUtils.newGravityLayout(context, 0, Gravity.CENTER).apply {
            setPaddingRelative(10.dp(context), 0, 12.dp(context), 0)
            minimumHeight = 44.dp(context)
            // Alpha 38 out of 255 gives the kind colour at about 15% opacity. The 999 radius is
            // far beyond half the chip height, so the ends are fully rounded.
            val rounded = createDefaultRoundedDrawable(
                context,
                fillColor = if (isEmpty) background else ColorUtils.setAlphaComponent(uiState, 38),
                radiusDp = 999,
            )
            // The background is inset 7dp top and bottom. The pill looks 30dp tall (44 − 2×7)
            // while the view and its touch target stay at least 44dp.
            val margin = 7.dp(context)
            setBackground(InsetDrawable(rounded, 0, margin, 0, margin))
            addView(
                IconPicker.iconFor(context, icon, accentColor, 16),
                LinearLayout.LayoutParams(16.dp(context), 16.dp(context)).apply {
                    setMarginEnd(5.dp(context))
                }
            )
            addView(
                TextStyles.createStyledText(
                    context,
                    buildString { append(label); append(' '); append(count) }.toString(),
                    TextStyle2.Caption,
                    textColor
                )
            )
            // The kind's label is its plural, as in "0 leads" or "2 leads".
            contentDescription = "$count ${label.lowercase()}"
            if (onClick != null) {
                isClickable = true
                isFocusable = true
                // The ripple uses the same fill and the same 7dp insets as the plain background,
                // so a tappable chip looks identical until it is pressed.
                setBackground(
                    InsetDrawable(
                        createRippleDrawable(
                            if (isEmpty) background else ColorUtils.setAlphaComponent(uiState, 38),
                            colors.overlayColor(),
                            0,
                            context,
                            999
                        ),
                        0, margin, 0, margin
                    )
                )
                setOnClickListener(LayoutClickListener(this, onClick, 1))
                contentDescription?.let { this.contentDescription = it }
                isFocusable = true
                accessibilityDelegate = AccessibilityDelegate()
                setOnTouchListener(
                    PressScaleListener(0.96f)
                )
            }
        }
    }

    // ---- Shared lookups (kinds / buckets are fixed sets) ----------------

    fun colorForKind(k: RecordKind): Int = when (k) {
        // Hex literals with a 0xFF alpha are too large for Int, so Kotlin types them as Long.
        // toInt() keeps the bit pattern, which gives an opaque colour stored as a negative Int.
        // Contacts and activities share the same grey (RecordSectionBuilder's stage colours match).
        RecordKind.PARTNER -> 0xFF8E8E93.toInt()
        RecordKind.LEAD -> 0xFF007AFF.toInt()
        RecordKind.APPLICANT -> 0xFFAF52DE.toInt()
        RecordKind.TICKET -> 0xFFFF9500.toInt()
        RecordKind.TASK -> 0xFF30B0C7.toInt()
        RecordKind.QUOTE -> 0xFF34C759.toInt()
        RecordKind.INVOICE -> 0xFFFF3B30.toInt()
        RecordKind.EVENT -> 0xFF5856D6.toInt()
        RecordKind.ACTIVITY -> 0xFF8E8E93.toInt()
    }

    /**
     * The (foreground, background) theme pair for a bucket's chip.
     */
    fun pairFor(c: ThemeColors, b: DeadlineBucket): Pair<Int, Int> = when (b) {
        // The first value is the foreground (text or icon) colour; the second is the chip fill.
        DeadlineBucket.OVERDUE -> Pair(c.danger, c.dangerSurface)
        DeadlineBucket.TODAY -> Pair(c.accent, c.accentSurface)
        DeadlineBucket.UPCOMING -> Pair(c.warning, c.warningSurface)
        DeadlineBucket.NO_DEADLINE -> Pair(c.mutedText, c.mutedSurface)
    }

    fun formatTime(millis: Long): String {
        // The format uses the default locale and time zone, so the result may be "3:05 PM" or
        // "15:05". A new DateFormat is made on each call because DateFormat instances are not
        // thread-safe.
        val date = Date(millis)
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
    }

    /**
     * toInt() truncates rather than rounds. At density 2.625, 10dp is 26.25px, which becomes 26.
     */
    fun dpToPx(context: Context, dp: Number): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * Linear layout params with margins in dp; a side not given takes [margin]. Margins need
     * [context] to be converted: without it there are none.
     */
    fun createLayoutParams(
        width: Int = LinearLayout.LayoutParams.MATCH_PARENT, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
        context: Context? = null, top: Int? = null, bottom: Int? = null, start: Int? = null, end: Int? = null,
        weight: Float = 0f, margin: Int = 0,
        // The margin names the card builders use: marginTop / topMargin = top, marginLeft = start.
        marginTop: Int? = null, topMargin: Int? = null, marginLeft: Int? = null,
    ): LinearLayout.LayoutParams {
        val params = LinearLayout.LayoutParams(width, height, weight)
        if (context != null) {
            params.topMargin = dpToPx(context, top ?: marginTop ?: topMargin ?: margin)
            params.bottomMargin = dpToPx(context, bottom ?: margin)
            params.marginStart = dpToPx(context, start ?: marginLeft ?: margin)
            params.marginEnd = dpToPx(context, end ?: margin)
        }
        return params
    }

    /**
     * The compiled call form of [createLayoutParams]: bit i of [mask] drops argument i (width,
     * height, context, top, bottom, start, end) for its default; bit 7 clear gives weight 1.
     */
    fun createLayoutParams(
        width: Int, height: Int, context: Context?, top: Int?, bottom: Int?, start: Int?, end: Int?, mask: Int,
    ): LinearLayout.LayoutParams = createLayoutParams(
        if (mask and 1 != 0) LinearLayout.LayoutParams.MATCH_PARENT else width,
        if (mask and 2 != 0) LinearLayout.LayoutParams.WRAP_CONTENT else height,
        if (mask and 4 != 0) null else context,
        if (mask and 8 != 0) null else top, if (mask and 16 != 0) null else bottom,
        if (mask and 32 != 0) null else start, if (mask and 64 != 0) null else end,
        if (mask and 128 != 0) 0f else 1f,
    )

    fun createLinearLayoutParams(
        width: Int, height: Int, context: Context?, top: Int?, bottom: Int?, start: Int?, end: Int?, mask: Int,
    ): LinearLayout.LayoutParams = createLayoutParams(width, height, context, top, bottom, start, end, mask)
}
