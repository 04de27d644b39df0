package app.util

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui3.ButtonKind
import app.ui3.ButtonSize
import app.ui3.HeaderBar
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.media.UiHelpers
import app.ui3.ThemedViews

object ViewFactory {
    /**
     * Themed field on the surface colour with corner radius 4, padding of 12dp by 8dp, and a
     * minimum height from the design step size.
     */
    fun createTextField(inputType: Int, ctx: Context, hint: String): EditText {
        return ThemedViews.editText(ctx = ctx, hint = hint, inputType = inputType).apply {
            background = ThemedViews.rounded(ctx, DesignSettings.colors(ctx).surface, 4)
            setPaddingRelative(dpToPx(ctx, 12), dpToPx(ctx, 8), dpToPx(ctx, 12), dpToPx(ctx, 8))
            minHeight = dpToPx(ctx, DesignSettings.get().step())
        }
    }

    /**
     * Chips sit in one horizontal row that scrolls. Each gets a 4dp top margin and an 8dp end
     * margin, which flips sides in right-to-left layouts.
     */
    fun createChipRow(ctx: Context, actions: List<Pair<String, () -> Any?>>): HorizontalScrollView =
        ScrollLayouts.wrapHorizontalScroll(ctx,
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                actions.forEach { (label, action) ->
                    addView(ThemedViews.textAction(ctx, label, action),
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = UiHelpers.dpToPx(ctx, TypedValue.COMPLEX_UNIT_DIP, 4f).toInt()
                            marginEnd = UiHelpers.dpToPx(ctx, TypedValue.COMPLEX_UNIT_DIP, 8f).toInt()
                        })
                }
            })

    // ── the builders the screens call (also under the name AssistantUi) ──────────

    @JvmStatic fun dpToPx(ctx: Context, value: Number): Int = DesignSettings.dpToPixels(ctx, value)
    @JvmStatic fun dp(ctx: Context, value: Number): Int = dpToPx(ctx, value)

    /**
     * Sets [view]'s margins in dp, making LinearLayout params when it has none; a null side is 0.
     * [mask] is the compiled call form's default-argument mask.
     */
    @JvmStatic fun setMargins(view: View, ctx: Context, top: Int? = null, bottom: Int? = null,
                              start: Int? = null, end: Int? = null, mask: Int = 0) {
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams
            ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dpToPx(ctx, top ?: 0)
        lp.bottomMargin = dpToPx(ctx, bottom ?: 0)
        lp.marginStart = dpToPx(ctx, start ?: 0)
        lp.marginEnd = dpToPx(ctx, end ?: 0)
        view.layoutParams = lp
    }

    /** Full width, wrapped height, [topDp] above. */
    @JvmStatic fun createTopMarginParams(ctx: Context, topDp: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dpToPx(ctx, topDp) }

    /** Plain text of [sizeSp] in [color], bold when asked. */
    @JvmStatic fun createText(ctx: Context, text: CharSequence?, sizeSp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            this.text = text
            TextStyles.setSnappedTextSize(this, sizeSp)
            setTextColor(color)
            if (bold) typeface = TextStyles.getTypeface(600)
        }

    /** [createText] in its compiled call form; [mask] bit 4 leaves the text regular. */
    @JvmStatic fun createTextDefaultColor(ctx: Context, text: CharSequence?, sizeSp: Float, color: Int, mask: Int = 0): TextView =
        createText(ctx, text, sizeSp, color)

    /** A small label in [color]; [sizeSp] 0 gives the caption size. */
    @JvmStatic fun createLabel(ctx: Context, text: CharSequence?, color: Int, sizeSp: Int = 0): TextView =
        TextStyles.createStyledText(ctx, text ?: "", TextStyle2.CaptionStrong, color).apply {
            if (sizeSp > 0) TextStyles.setSnappedTextSize(this, sizeSp.toFloat())
        }

    /** A compact button: filled when [dark], outlined otherwise. */
    @JvmStatic fun createClickableText(ctx: Context, label: CharSequence, dark: Boolean, onClick: () -> Any?): TextView =
        TextView(ctx).apply {
            text = label
            contentDescription = label
            ThemedViews.applyStyledButton(this, if (dark) ButtonKind.Primary else ButtonKind.Secondary, ButtonSize.COMPACT)
            accessibilityDelegate = app.ui3.AccessibilityDelegate()
            setOnClickListener { onClick() }
        }

    @JvmStatic fun createButton(ctx: Context, label: CharSequence, primary: Boolean, onClick: () -> Any?): TextView =
        createClickableText(ctx, label, primary, onClick)

    /** A choice chip, filled when [selected]. */
    @JvmStatic fun createLinkLabel(ctx: Context, label: CharSequence, selected: Boolean, onClick: () -> Any?): TextView =
        TextView(ctx).apply {
            text = label
            contentDescription = label
            isSelected = selected
            ThemedViews.applyButtonStyle(this, selected, true)
            accessibilityDelegate = app.ui3.AccessibilityDelegate()
            setOnClickListener { onClick() }
        }

    /** Dims and disables [view] when [on] is false. */
    @JvmStatic fun setDimmed(view: View, on: Boolean) {
        view.isEnabled = on
        view.alpha = if (on) 1f else 0.5f
    }

    @JvmStatic fun createRowLayout(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /** A vertical card on [fillColor] with [radiusDp] corners and 12dp padding. */
    @JvmStatic fun createPaddedLayout(ctx: Context, fillColor: Int, radiusDp: Int): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = ThemedViews.createRoundedDrawable(ctx, fillColor, radiusDp)
        val p = dpToPx(ctx, 12)
        setPaddingRelative(p, p, p, p)
    }

    @JvmStatic fun createPaddedLayoutDefault(ctx: Context, fillColor: Int = DesignSettings.getThemeColorsFor(ctx).surface): LinearLayout =
        createPaddedLayout(ctx, fillColor, 10)

    /** The compiled default-argument form (NotificationUi, MyDayPage): [mask] 4 leaves the corner radius at its default, 2 the fill. */
    @JvmStatic fun createPaddedLayoutDefault(ctx: Context, fillColor: Int, mask: Int): LinearLayout =
        if (mask and 2 != 0) createPaddedLayoutDefault(ctx) else createPaddedLayoutDefault(ctx, fillColor)

    /** [ThemedViews.createDefaultRoundedDrawable]; [mask] is the compiled call form's mask. */
    @JvmStatic fun createRoundedBackground(ctx: Context, fillColor: Int, radiusDp: Int, strokeColor: Int = 0, mask: Int = 0): Drawable =
        ThemedViews.createDefaultRoundedDrawable(ctx, fillColor, radiusDp, strokeColor, mask)

    /** A field on the surface colour; [lines] above 1 make it multi-line. */
    @JvmStatic fun createEditText(ctx: Context, hint: String?, inputType: Int, lines: Int): EditText =
        ThemedViews.createEditText(ctx, hint, inputType, lines).apply {
            background = ThemedViews.rounded(ctx, DesignSettings.getThemeColorsFor(ctx).surface, 4)
            setPaddingRelative(dpToPx(ctx, 12), dpToPx(ctx, 8), dpToPx(ctx, 12), dpToPx(ctx, 8))
        }

    @JvmStatic fun createEditTextDefault(ctx: Context, hint: String?, inputType: Int = InputType.TYPE_CLASS_TEXT): EditText =
        createEditText(ctx, hint, inputType, 1)

    /** A footnote paragraph in [color], as under a section. */
    @JvmStatic fun createSectionHeader(color: Int, ctx: Context, text: CharSequence): TextView =
        TextStyles.createStyledText(ctx, text, TextStyle2.Footnote, color).apply {
            setPaddingRelative(0, dpToPx(ctx, 8), 0, dpToPx(ctx, 8))
        }

    @JvmStatic fun createSectionHeaderTheme(ctx: Context, text: CharSequence): TextView =
        createSectionHeader(DesignSettings.getThemeColorsFor(ctx).textSecondary, ctx, text)

    /** A page with a header bar titled [title] and a back action: (page, scrolling body). */
    @JvmStatic fun createDialog(ctx: Context, title: CharSequence, onBack: () -> Unit): Pair<LinearLayout, LinearLayout> {
        val header = HeaderBar(ctx, title, onBack)
        val page = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        page.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return Pair(page, header.content)
    }

    /** A header bar page: its content, its bar (scrollView) and root. */
    @JvmStatic fun createDialogLayout(ctx: Context, title: CharSequence, onClose: () -> Unit): DialogLayout = DialogLayout(HeaderBar(ctx, title, onClose))

    /** The colour of links and tappable text. */
    @JvmStatic fun linkColor(): Int = DesignSettings.getThemeColors().link
    @JvmStatic fun getLinkColor(): Int = linkColor()
    /** The text colour of a note chip. */
    @JvmStatic fun chipTextColor(): Int = DesignSettings.getThemeColors().badgeText

    /** "just now", "5 min ago", "3 h ago", "2 days ago": how long before [now] [then] was (ms). */
    @JvmStatic fun formatTimeAgo(now: Long, then: Long): String {
        val minutes = (now - then) / 60_000L
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> "$minutes min ago"
            minutes < 24 * 60 -> "${minutes / 60} h ago"
            minutes < 2 * 24 * 60 -> "1 day ago"
            else -> "${minutes / (24 * 60)} days ago"
        }
    }

    /** Itself, for callers that read the kit as an instance (AssistantUi.instance). */
    @JvmStatic val instance: ViewFactory get() = this
    private var onboarding: app.ui.OnboardingTracker? = null
    /** The one setup-checklist tracker of the process, kept in onboarding.json. */
    @JvmStatic fun getOnboardingStore(ctx: Context): app.ui.OnboardingTracker = synchronized(this) {
        onboarding ?: app.ui.OnboardingTracker(app.odoo.sync.PhoneStore(java.io.File(ctx.applicationContext.filesDir, "onboarding.json"))).also { onboarding = it }
    }
    /** The phone's setup state the checklist reads. */
    @JvmStatic fun getConstants(ctx: Context): app.ui.PermissionChecker = app.ui.PermissionChecker(ctx.applicationContext)
}
