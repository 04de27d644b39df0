/*
 * Builds a small rounded chip that shows a company's name beside a coloured dot, and adds it to a
 * vertical list of views. The public entry points all end in addCompanyChip. It turns flags into a
 * name override and a top margin, then asks createCompanyChip for the view, and adds nothing when
 * no chip can be made. createCompanyChip looks the company up in the active company session. It
 * uses the caller's name only when the company has no display name.
 */
package app.companies

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import app.calls.AssistUtils
import app.company.CompanyContext
import app.company.CompanySupport
import app.media.UiHelpers
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.DimensionUtils

object CompanyChips {

    /** [addCompanyChip] with an optional fallback name. */
    fun attach(parent: LinearLayout, companyId: Int, fallbackName: String?, flags: Int) =
        addCompanyChip(parent, companyId, fallbackName ?: "", flags)

    /** [addCompanyChip] under the duplicate warning's name. */
    fun addCompanyLabel(parent: LinearLayout, companyId: Int, fallbackName: String, flags: Int) =
        addCompanyChip(parent, companyId, fallbackName, flags)

    // Bit 4 of flags clears the fallback name; bit 8 selects the larger top margin.
    fun addCompanyChip(
        parent: LinearLayout,
        companyId: Int,
        fallbackName: String,
        flags: Int
    ) {
        var name = fallbackName
        if ((flags and 4) != 0) {
            name = ""
        }
        val sizeSp = if ((flags and 8) != 0) 4 else 3
        val ctx = parent.context
        // A null chip leaves parent unchanged, for example when flags cleared the name and the
        // company has no display name. With flags 12 the name is cleared and the margin uses 4.
        val chip = createCompanyChip(companyId, ctx, name) ?: return

        val params = LinearLayout.LayoutParams(-2, -2)
        val marginContext = parent.context
        params.topMargin = UiHelpers.dpToPx(marginContext, 1, AssistUtils.toFloat(marginContext, "getContext(...)", sizeSp)).toInt()
        parent.addView(chip, params)
    }

    fun createCompanyChip(companyId: Int, ctx: Context, fallbackName: String): LinearLayout? {
        if (!CompanyContext.isActive() || companyId <= 0) {
            return null
        }

        // The account is loaded before the profile lookup, so findCompany only runs after
        // loadAccount. With no session the company is null.
        val session = CompanyContext.activeState
        if (session != null) {
            session.loadAccount()
        }
        val company = session?.profile?.findCompany(companyId)

        val displayName = company?.getDisplayName()
        // The company's own display name wins. A blank fallback with no display name yields no
        // chip at all.
        val label = if (displayName != null) {
            displayName
        } else if (fallbackName.isBlank()) {
            return null
        } else {
            fallbackName
        }

        val palette = TextStyle2.Caption
        val colors = DimensionUtils.getThemeColorsFor(ctx)

        val root = AssistUtils.createLinearLayout(ctx, 0, 16)
        root.background = ThemedViews.createDefaultRoundedDrawable(ctx, colors.chipBackground, 99f, 0, 24)
        root.setPaddingRelative(
            DimensionUtils.dpToPixels(ctx, 8),
            DimensionUtils.dpToPixels(ctx, 3),
            DimensionUtils.dpToPixels(ctx, 10),
            DimensionUtils.dpToPixels(ctx, 3)
        )

        val highContrast = DimensionUtils.isHighContrast()
        // Fall back to a palette slot derived from the company id.
        var g2 = company?.colorIndex ?: -1
        // Slots 1 to 11 are kept. Otherwise the id picks one: id 25 gives 25 % 11 + 1 = 4, and a
        // missing company counts as id 0, giving slot 1.
        if (1 > g2 || g2 >= 12) {
            val a1 = company?.id ?: 0
            g2 = (if (a1 < 0) 0 else a1) % 11 + 1
        }
        // OR with 0xFF000000 forces full alpha, so the palette entry always draws opaque.
        val dot = (if (highContrast) CompanySupport.NO_COMPANY_IDS else CompanySupport.NO_IDS)[g2] or 0xFF000000.toInt()

        val dotView = View(ctx)
        dotView.background = ThemedViews.createDefaultRoundedDrawable(ctx, dot, 4.0f, 0, 24)
        dotView.setImportantForAccessibility(2)

        val dotParams = LinearLayout.LayoutParams(
            DimensionUtils.dpToPixels(ctx, 8),
            DimensionUtils.dpToPixels(ctx, 8)
        )
        dotParams.marginEnd = DimensionUtils.dpToPixels(ctx, 6)
        root.addView(dotView, dotParams)

        val text = TextStyles.createStyledText(ctx, label, palette, colors.secondaryText)
        text.maxLines = 1
        text.ellipsize = TextUtils.TruncateAt.END
        root.addView(text)

        // The whole chip is one focusable item, announced by this description with the label in
        // it.
        root.contentDescription = "Company: $label"
        root.isFocusable = true

        return root
    }
}
