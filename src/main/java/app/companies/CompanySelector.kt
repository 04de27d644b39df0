/*
 * Shows the company chosen for the current record as a tappable chip row with a colour dot, name
 * and chevron, plus an optional footnote below it. rebuild creates all child views from the
 * current theme and density. updateExplanation fills them from the active company state and
 * decides whether the whole selector is visible. needsAnswer switches the row into its prompting
 * look. Because rebuild replaces every child with empty views, updateExplanation must run again
 * after it before anything shows, and the view stays hidden until then.
 */
package app.companies

import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.ClickHandler
import app.company.CompanyContext
import app.company.CompanySupport
import app.ui3.AccessibilityDelegate
import app.ui3.ButtonSize
import app.ui3.Density
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import app.util.DensityUtils
import app.util.DimensionUtils
import app.util.IconViewFactory
import com.synoria.capture.R

class CompanySelector(
    ctx: ContextThemeWrapper,
    val callback: () -> Unit
) : LinearLayout(ctx) {

    /**
     * These initial views only make the fields non-null; the rebuild call in init replaces them.
     */
    private var palette: ThemeColors = DimensionUtils.getThemeColorsFor(ctx)
    private var compact: Boolean = DensityUtils.getDensity() != Density.COMFORTABLE

    private var chipRow: LinearLayout = LinearLayout(ctx)
    private var colorDot: View = View(ctx)
    private var titleView: TextView = TextStyles.createStyledText(ctx, "", TextStyle2.Headline, palette.primaryText)
    private var footnoteView: TextView = TextStyles.createStyledText(ctx, "", TextStyle2.Footnote, palette.secondaryText)
    private var explanation: String = ""

    /**
     * Setting this only repaints the row background. The title and footnote change on the next
     * updateExplanation call.
     */
    var needsAnswer: Boolean = false
        set(value) {
            field = value
            refreshRowBackground()
        }

    init {
        orientation = VERTICAL
        visibility = GONE
        rebuild()
    }

    fun rebuild() {
        val ctx = context
        palette = DimensionUtils.getThemeColorsFor(ctx)
        compact = DensityUtils.getDensity() != Density.COMFORTABLE

        // Old children are dropped and new objects are assigned to the fields, so any reference
        // held to the previous chipRow or text views goes stale.
        removeAllViews()
        chipRow = LinearLayout(ctx)
        colorDot = View(ctx)

        titleView = TextStyles.createStyledText(ctx, "", TextStyle2.SubheadStrong, palette.primaryText)
        // Large font scales get up to three title lines: fontScale 1.3 keeps one line, while 1.5
        // allows three.
        titleView.maxLines = if (ctx.resources.configuration.fontScale >= 1.5f) 3 else 1
        titleView.ellipsize = TextUtils.TruncateAt.END

        footnoteView = TextStyles.createStyledText(ctx, "", TextStyle2.Footnote, palette.secondaryText)
        footnoteView.maxLines = 3

        setPaddingRelative(
            DimensionUtils.dpToPixels(ctx, 16),
            DimensionUtils.dpToPixels(ctx, 2),
            DimensionUtils.dpToPixels(ctx, 16),
            DimensionUtils.dpToPixels(ctx, 2)
        )
        chipRow.orientation = HORIZONTAL
        chipRow.gravity = Gravity.CENTER_VERTICAL
        chipRow.minimumHeight = DimensionUtils.dpToPixels(ctx, 48)
        // The row colour follows needsAnswer at build time; later changes go through
        // refreshRowBackground.
        chipRow.background = ThemedViews.createDefaultInsetRipple(
            ctx,
            palette.surface,
            if (needsAnswer) palette.answerSurface else palette.idleSurface,
            DensityUtils.getDensity().sizeFor(ButtonSize.COMPACT)
        )
        chipRow.setPaddingRelative(
            DimensionUtils.dpToPixels(ctx, 14),
            DimensionUtils.dpToPixels(ctx, DensityUtils.getPaddingForHeight(DensityUtils.getDensity().sizeFor(ButtonSize.COMPACT))),
            DimensionUtils.dpToPixels(ctx, 10),
            DimensionUtils.dpToPixels(ctx, DensityUtils.getPaddingForHeight(DensityUtils.getDensity().sizeFor(ButtonSize.COMPACT)))
        )
        chipRow.isClickable = true
        chipRow.isFocusable = true

        val dotParams = LinearLayout.LayoutParams(
            DimensionUtils.dpToPixels(ctx, 10),
            DimensionUtils.dpToPixels(ctx, 10)
        )
        dotParams.marginEnd = DimensionUtils.dpToPixels(ctx, 8)
        chipRow.addView(colorDot, dotParams)
        chipRow.addView(titleView, LinearLayout.LayoutParams(-2, -2))

        val chevron = IconViewFactory.createIcon(ctx, R.drawable.ic_chevron_down, palette.chevronTint, 16)
        val chevronParams = LinearLayout.LayoutParams(
            DimensionUtils.dpToPixels(ctx, 16),
            DimensionUtils.dpToPixels(ctx, 16)
        )
        chevronParams.marginStart = DimensionUtils.dpToPixels(ctx, 4)
        chipRow.addView(chevron, chevronParams)
        chipRow.setOnClickListener(ClickHandler(12, this))

        val rowParams = LinearLayout.LayoutParams(-2, -2)
        rowParams.gravity = Gravity.END
        addView(chipRow, rowParams)

        val footnoteParams = LinearLayout.LayoutParams(-1, -2)
        footnoteParams.topMargin = DimensionUtils.dpToPixels(ctx, 4)
        addView(footnoteView, footnoteParams)
    }

    fun updateExplanation(explain: String) {
        explanation = explain

        val world = CompanyContext.getActiveCompanies()
        val selected = CompanyContext.getCompanyId()
        // With no active company list, or no selected id above zero, the whole selector is hidden,
        // footnote included.
        if (world == null || selected <= 0) {
            visibility = GONE
            return
        }

        visibility = VISIBLE
        val company = world.findCompany(selected)
        // While an answer is needed, the title prompts instead of naming the company. A company
        // missing from the list still shows the name the list gives for the id.
        val headline = when {
            needsAnswer -> "Choose a company"
            company != null -> company.getDisplayName() ?: world.displayName(selected)
            else -> world.displayName(selected)
        }
        titleView.text = headline

        val highContrast = DimensionUtils.isHighContrast()
        // Fall back to a palette slot derived from the company id.
        var colorIndex = company?.colorIndex ?: -1
        // Out-of-range slots fall back to the company id, or to selected when the company is
        // missing. For example, selected 14 gives 14 % 11 + 1 = 4, and a negative seed gives slot
        // 1.
        if (1 > colorIndex || colorIndex >= 12) {
            val seed = company?.id ?: selected
            colorIndex = (if (seed < 0) 0 else seed) % 11 + 1
        }
        colorDot.background = ThemedViews.createDefaultRoundedDrawable(
            context,
            (if (highContrast) CompanySupport.NO_COMPANY_IDS else CompanySupport.NO_IDS)[colorIndex] or 0xFF000000.toInt(),
            5f,
            0,
            24
        )

        footnoteView.text = explain
        // The footnote appears only when there is text and an answer is needed.
        footnoteView.visibility = if (explain.isBlank() || !needsAnswer) GONE else VISIBLE

        val active = company?.getDisplayName() ?: world.displayName(selected)
        // The spoken label names the actual company even while the visible title asks to choose
        // one.
        chipRow.contentDescription = "Company for this record: ${active}. ${explain} Double tap to change."
        chipRow.isFocusable = true
        chipRow.accessibilityDelegate = AccessibilityDelegate()
    }

    private fun refreshRowBackground() {
        // The density preference is read once and cached.
        var density = DimensionUtils.density
        // The first call reads the saved key, defaulting to "compact". An unknown key also maps to
        // COMPACT, and the result is stored in DimensionUtils.density for every later call.
        if (density == null) {
            val prefs = DimensionUtils.prefs
            val saved = if (prefs != null) prefs.getString("density", "compact") else "compact"
            density = Density.values().firstOrNull { it.key == saved } ?: Density.COMPACT
            DimensionUtils.density = density
        }
        chipRow.background = ThemedViews.createDefaultInsetRipple(
            context,
            palette.surface,
            if (needsAnswer) palette.answerSurface else palette.idleSurface,
            density.sizeFor(ButtonSize.COMPACT)
        )
    }
}
