/*
 * Builds the shared LinearLayout container used for several layouts, each picked by a constructor:
 * a plain container with a given mode, an illustrated empty state, a shimmering loading skeleton,
 * a feature tile with an optional count badge, and an equal-width grid of cells. Every constructor
 * fixes layoutMode. onMeasure reads it later, and only mode 1 changes how height is measured. The
 * companion adds toggle chips that follow a ToggleSectionView's switch. Clicking a chip toggles
 * the section's switch, and the chip redraws through a callback registered on the section.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.ui3.AccentColor
import app.ui3.AccessibilityActionDelegate
import app.ui3.Density
import app.ui3.FeatureCatalog
import app.ui3.IconKind
import app.ui3.PressScaleListener
import app.ui3.SectionCard
import app.ui3.ShimmerView
import app.ui3.TextStyle
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ToggleSectionView
import app.media.UiHelpers
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.dp
import app.util.HueDrawables
import app.util.IconPicker
import app.util.IconViewFactory
import androidx.core.view.ViewCompat

class BlockLayout : LinearLayout {
    /**
     * Set once per constructor. Only the plain constructor can set 1 or any other value.
     */
    @JvmField val layoutMode: Int   // 1=margin-aware height, 2=grid, 3=tile, 4=empty state, 7=skeleton

    /* A container of the given [mode] with no content of its own. */
    constructor(ctx: Context, mode: Int) : super(ctx) {
        layoutMode = mode
    }

    /* Mode 4: illustrated empty state — a tinted icon medallion, a title, a text line and an
     * optional primary action. */
    constructor(ctx: Context, iconRes: Int, title: CharSequence, text: CharSequence,
                actionText: String? = null, onAction: (() -> Unit)? = null) : super(ctx) {
        layoutMode = 4
        // c holds the theme colours used for the tile fill, icon tint and text below.
        val c = DesignSettings.themeColorsFor(ctx)
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPaddingRelative(24.dp(ctx), 32.dp(ctx), 24.dp(ctx), 32.dp(ctx))

        // A 72dp rounded medallion with the 32dp icon centred inside it.
        addView(FrameLayout(ctx).apply {
            background = ThemedViews.createDefaultRoundedDrawable(ctx, c.tileFill, 16, 0, 24)
            addView(
                IconViewFactory.createIcon(ctx, iconRes, c.iconTint, 32),
                FrameLayout.LayoutParams(32.dp(ctx), 32.dp(ctx), Gravity.CENTER)
            )
        }, ThemedViews.createLayoutParams(72.dp(ctx), 72.dp(ctx), 4))

        addView(TextStyles.styled(ctx, title, TextStyle.Title3, c.textPrimary).apply {
            gravity = Gravity.CENTER
            // Marks the title as a heading for screen readers.
            ViewCompat.setAccessibilityHeading(this, true)
        }, ThemedViews.createLayoutParams(0, 0, 7).apply {
            topMargin = 16.dp(ctx)
        })

        addView(TextStyles.styled(ctx, text, TextStyle.Subhead, c.textSecondary).apply {
            gravity = Gravity.CENTER
        }, ThemedViews.createLayoutParams(0, 0, 7).apply {
            topMargin = 6.dp(ctx)
        })

        // The button appears only when both the label and the callback are given. If either is
        // null, no action is shown.
        if (actionText != null && onAction != null) {
            addView(
                ButtonFactory.primaryLabelButton(ctx, actionText, null, onAction),
                ThemedViews.createLayoutParams(-2, -2, 4)
                    .apply { topMargin = 20.dp(ctx) }
            )
        }
    }

    /**
     * Loading skeleton: two section cards of shimmering placeholder rows (three in the first,
     * two in the second), announced as "Loading Odoo's form".
     */
    constructor(ctx: Context) : super(ctx) {
        layoutMode = 7
        orientation = VERTICAL
        contentDescription = "Loading Odoo's form"
        // The view is kept visible to accessibility and marked a polite live region, so its
        // description is announced without cutting off current speech.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        for (section in 0 until 2) {
            val card = SectionCard(ctx, null)
            for (row in 0 until (if (section == 0) 3 else 2)) {
                val line = LinearLayout(ctx).apply {
                    orientation = VERTICAL
                    UiHelpers.applyPadding(this)
                }
                line.addView(
                    ShimmerView(ctx, 64, 10, 5),
                    LinearLayout.LayoutParams(64.dp(ctx), 10.dp(ctx))
                )
                // The value bar is 200dp wide, except in row 1 where it is 140dp, so the
                // placeholders are not all the same length.
                line.addView(
                    ShimmerView(ctx, if (row == 1) 140 else 200, 16, 6),
                    LinearLayout.LayoutParams(
                        (if (row == 1) 140 else 200).dp(ctx), 16.dp(ctx)
                    ).apply { topMargin = 8.dp(ctx) }
                )
                card.addRow(line)
            }
            addView(card)
        }
    }

    /* Mode 3: a feature tile. With colour icons on, the icon backdrop is tinted by the matching
     * catalog feature's colour or else by [colour]; otherwise it is a neutral tile. A [badge] > 0
     * draws a count pill on the icon's corner; the label wraps to at most two lines. */
    constructor(ctx: Context, icon: IconKind, colour: AccentColor, label: CharSequence,
                badge: Int, onClick: (() -> Any?)?) : super(ctx) {
        layoutMode = 3
        val c = DesignSettings.themeColorsFor(ctx)
        // The icon backdrop is 56, 46 or 36dp for density ordinals 0, 1 and 2. Any other ordinal
        // throws.
        val tileSize = when (DesignSettings.getDensity().ordinal) {
            0 -> 56
            1 -> 46
            2 -> 36
            else -> throw NoWhenBranchMatchedException()
        }
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        isClickable = true
        isFocusable = true
        // The tile leaves 28dp for the label under the icon. For example, a 56dp tile gets an 84dp
        // minimum height.
        minimumHeight = (tileSize + 28).dp(ctx)
        setPaddingRelative(4.dp(ctx), (if (DesignSettings.getDensity() == Density.EXTRA_COMPACT) 2 else 6).dp(ctx), 4.dp(ctx), 2.dp(ctx))
        background = ThemedViews.createRippleDrawable(0, ThemedViews.pressedColor(c), 0, ctx, 6)

        /* Square icon backdrop with the icon centred inside. */
        val tileWrap = FrameLayout(ctx)
        // A catalog feature matching the label overrides both the colour argument and the icon. In
        // that case its own iconRes is drawn at 24, in place of IconPicker's icon at 28.
        val bdFeature = FeatureCatalog.findByTitle(label)
        val backdropTile = bdFeature?.tile ?: colour
        val colorIcons = DesignSettings.colorIcons()
        val backdrop = FrameLayout(ctx).apply {
            background = if (colorIcons) HueDrawables.tileBackground(ctx, backdropTile, tileSize)
                else ThemedViews.createDefaultRoundedDrawable(
                    ctx, c.tileFill, (tileSize * 0.225f).toInt(), 0, 24)
        }
        val iconC = if (colorIcons) backdropTile.iconColor(c.dark) else c.iconTint
        val iconView = if (bdFeature != null) {
            IconViewFactory.createIcon(ctx, bdFeature.iconRes, iconC, 24)
        } else {
            IconPicker.iconFor(ctx, icon, iconC, 28)
        }
        // The icon area is 60% of the tile, converted straight to pixels. For example, 56dp at
        // density 3 gives 3 × 33.6 = 100px.
        val innerSize = (ctx.resources.displayMetrics.density * (tileSize * 0.6f)).toInt()
        backdrop.addView(iconView, FrameLayout.LayoutParams(innerSize, innerSize, Gravity.CENTER))
        tileWrap.addView(backdrop, FrameLayout.LayoutParams(tileSize.dp(ctx), tileSize.dp(ctx)))
        if (badge > 0) {
            // Counts above 99 show as "99+". The content description below still carries the exact
            // number, for example "Leads, 120".
            val countPill = TextStyles.styled(ctx, if (badge > 99) "99+" else badge.toString(),
                TextStyle.CaptionStrong, Color.WHITE).apply {
                gravity = Gravity.CENTER
                minWidth = 18.dp(ctx)
                setPadding(4.dp(ctx), 0, 4.dp(ctx), 0)
                background = ThemedViews.createDefaultRoundedDrawable(ctx, 0xFFD70015.toInt(), 999, 0, 24)
            }
            // The negative margins let the pill stick out 4dp above and 6dp past the tile's
            // top-end corner.
            tileWrap.addView(countPill, FrameLayout.LayoutParams(-2, 18.dp(ctx), Gravity.TOP or Gravity.END).apply {
                topMargin = -4.dp(ctx)
                marginEnd = -6.dp(ctx)
            })
        }
        addView(tileWrap, LinearLayout.LayoutParams(tileSize.dp(ctx), tileSize.dp(ctx)))
        addView(TextStyles.styled(ctx, label, TextStyle.Footnote, c.textPrimary).apply {
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 6.dp(ctx) })
        contentDescription = if (badge > 0) "$label, $badge" else label.toString()
        isFocusable = true
        accessibilityDelegate = app.ui3.AccessibilityDelegate()
        setOnTouchListener(PressScaleListener(0.96f))
        // A null onClick leaves the tile clickable, but a tap does nothing. Any value the callback
        // returns is ignored.
        setOnClickListener { onClick?.invoke() }
    }

    /* Mode 2: a grid - lays [cells] out in rows of equal-width cells, three columns for large text
     * or narrow screens and four otherwise; a short last row is padded with empty views. */
    constructor(ctx: Context, cells: ArrayList<View>) : super(ctx) {
        layoutMode = 2
        orientation = VERTICAL
        val cols = run {
            val fs = ctx.resources.configuration.fontScale
            val w = ctx.resources.configuration.screenWidthDp
            // Three columns are used when the font scale is at least 1.3 or the screen is narrower
            // than 340dp. Otherwise four are used.
            if (fs >= 1.3f || w < 340) 3 else 4
        }
        cells.chunked(cols).forEach { row ->
            val line = app.util.ViewFactory.createRowLayout(ctx)
            // Each cell has width 0 and weight 1, so columns stay equal. A short last row is
            // filled with blank Views. For example, 10 cells in 4 columns give rows of 4, 4 and
            // 2+2 blanks.
            for (i in 0 until cols) line.addView(row.getOrNull(i) ?: View(ctx), LinearLayout.LayoutParams(0, -2, 1f))
            addView(line, ThemedViews.createLayoutParams(0, 0, 7).apply {
                // childCount is read before this row is added. So the first row gets no top
                // margin, and later rows get 12, 8 or 2dp by density.
                if (childCount > 0) topMargin = (when (DesignSettings.getDensity().ordinal) { 0 -> 12; 1 -> 8; 2 -> 2; else -> throw NoWhenBranchMatchedException() }).dp(ctx)
            })
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (layoutMode) {
            1 -> {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                // Unless the height is fixed, grow so each child fits with its larger margin on both sides.
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                    var tallest = 0
                    for (index in 0 until childCount) {
                        val child = getChildAt(index)
                        if (child.visibility != View.GONE) {
                            // Children without MarginLayoutParams do not take part in the check.
                            val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
                            if (lp != null) {
                                // offset is the difference between the top and bottom margins. For
                                // example, top 10 and bottom 4 give 6, so a 40px child needs 40 +
                                // 12 = 52px plus padding.
                                val offset = maxOf(0, maxOf(lp.topMargin - lp.bottomMargin, lp.bottomMargin - lp.topMargin))
                                tallest = maxOf(tallest, offset * 2 + child.measuredHeight)
                            }
                        }
                    }
                    val needed = paddingBottom + paddingTop + tallest
                    // The height is only ever raised, never reduced below what LinearLayout
                    // measured.
                    if (needed > measuredHeight) {
                        setMeasuredDimension(measuredWidth, needed)
                    }
                }
            }
            else -> super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    companion object {
        /** Adds a chip to [row] that mirrors and toggles [section]'s switch. */
        @JvmStatic
        fun addToggleChip(context: Context, row: BlockLayout, label: String, section: ToggleSectionView) {
            val chip = TextView(context)
            TextStyles.setSizeSp(chip, 13.5f)
            chip.isClickable = true
            chip.isFocusable = true
            chip.typeface = TextStyles.typefaceOfWeight(600)
            // The chip starts out showing the switch's current state.
            bindToggleChip(chip, label, section, section.switch.isChecked)
            // The chip is re-bound through this callback on the section's mirrors. The click
            // listener below never redraws the chip directly.
            section.mirrors.add { checked: Boolean -> bindToggleChip(chip, label, section, checked) }
            chip.setOnClickListener { section.switch.toggle() }
            row.addView(chip, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = 8.dp(context) })
        }

        /** Shows [checked] on a toggle chip and exposes it to accessibility as a switch. */
        @JvmStatic
        fun bindToggleChip(view: TextView, label: String, section: ToggleSectionView, checked: Boolean) {
            // A checked chip gets a check mark and two spaces in front of the label.
            view.text = (if (checked) "\u2713  " else "") + label
            ThemedViews.applyChipState(view, checked, true)
            view.contentDescription = label + ": " + (if (checked) "on" else "off")
            view.contentDescription = label
            view.isFocusable = true
            // Reports the chip as a Switch. Its checked state is read from the section's switch
            // each time, not from this bind.
            view.accessibilityDelegate = AccessibilityActionDelegate(
                "android.widget.Switch", 0, { section.switch.isChecked }
            )
        }
    }
}

/** The card container My day builds ([BlockLayout] in its card mode, 8). */
typealias CardLayout = BlockLayout
