/*
 * Builds a horizontal settings row entirely in its constructor. It picks an icon and tile colour,
 * preferring a FeatureCatalog match on the title and then on the icon over the values passed in.
 * It then lays out the text column, puts the optional value inline or under the title depending on
 * font scale, and appends one accessory chosen by the accessory's identity or type. Ripple, click
 * and accessibility wiring depend on clickListener and on whether the accessory is a ToggleState.
 * Only the toggle box and the value view are kept in fields, so setChecked and setValue can change
 * just those two pieces after construction.
 */
package app.ui3

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.AssistUtils
import app.calls.ClickHandler
import app.overlay.AccessibilityHelper
import app.ui.ActionDispatcher5
import app.util.DesignSettings
import app.util.HueDrawables
import app.util.IconViewFactory
import com.synoria.capture.R

/**
 * Settings row: optional leading icon, a title/description column, an optional
 * value and a trailing accessory (chevron, check mark, toggle or custom view).
 */
class SettingsRow(
    context: Context,
    val title: CharSequence,
    subtitle: CharSequence? = null,
    value: CharSequence? = null,
    icon: Int? = null,
    tint: AccentColor = AccentColor.Purple,
    val accessory: Accessory = IconColor,
    checked: Boolean = false,
    centered: Boolean = false,
    /** Hide the leading icon so the text spans the full row width. */
    hideLeading: Boolean = false,
    /** A row that removes or clears something: its title is drawn in the danger colour. */
    destructive: Boolean = false,
    onClick: (() -> Any?)? = null,
) : LinearLayout(context) {

    /** The row's tap action, or null; the row's click handler runs it. */
    val clickListener: (() -> Any?)? = onClick

    /**
     * Set only when the accessory is a ToggleState; otherwise it stays null and setChecked does
     * nothing.
     */
    var checkBox: CheckBoxView2? = null
        private set
    /**
     * Holds the value TextView in whichever of the two layouts it went into; null when value was
     * null, so setValue then does nothing.
     */
    private var valueView: TextView? = null

    /** Left inset for separator lines, matching this row's icon presence. */
    val separatorInsetDp: Int

    /** The same row with its icon tint passed as iconColor. */
    constructor(context: Context, title: CharSequence, subtitle: CharSequence? = null, value: CharSequence? = null,
        icon: Int? = null, iconColor: AccentColor, accessory: Accessory = IconColor, onClick: (() -> Any?)? = null,
    ) : this(context, title, subtitle, value, icon, tint = iconColor, accessory = accessory, onClick = onClick)

    /** A row with a check [marker] (CheckedFlag / UncheckedFlag) as its accessory. */
    constructor(context: Context, title: CharSequence, subtitle: CharSequence?, marker: Accessory, onClick: (() -> Any?)? = null) :
        this(context, title, subtitle, accessory = marker, onClick = onClick)

    /** The compiled default-argument call form: a null tint or accessory takes the default; [mask] adds nothing. */
    constructor(context: Context, title: CharSequence, subtitle: CharSequence?, value: CharSequence?, icon: Int?, tint: AccentColor?,
        accessory: Accessory?, checked: Boolean, onClick: (() -> Any?)?, @Suppress("UNUSED_PARAMETER") mask: Int,
    ) : this(context, title, subtitle, value, icon, tint ?: AccentColor.Purple, accessory ?: IconColor, checked, onClick = onClick)

    init {
        val colors = DesignSettings.getThemeColorsFor(context)
        val secondaryTextColor = colors.textSecondary
        setOrientation(HORIZONTAL)
        setGravity(Gravity.CENTER_VERTICAL)
        // Minimum height depends on whether there is a subtitle.
        val minHeight = if (subtitle != null) DesignSettings.getDensity().minHeightWithSubtitle else DesignSettings.getDensity().minHeightNoSubtitle
        // The density setting supplies both minimum-height variants and both vertical padding
        // sizes in dp, converted to pixels here.
        setMinimumHeight(DesignSettings.dpToPixels(context, minHeight))
        val density = DesignSettings.getDensity()
        // A font scale of 1.3 or more counts as large text, so 1.3f is large and 1.15f is not. It
        // switches the vertical padding, where the value goes and where a ViewState accessory
        // goes.
        val isLargeFont = context.getResources().getConfiguration().fontScale >= 1.3f
        val paddingV = if (isLargeFont) density.paddingLarge else density.paddingSmall
        // Start and end padding are fixed at 16dp and 12dp; only top and bottom follow the font
        // scale.
        setPaddingRelative(
            DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, paddingV),
            DesignSettings.dpToPixels(context, 12), DesignSettings.dpToPixels(context, paddingV)
        )

        // Catalog lookup by title (then by icon) overrides icon and tile
        val catalogEntry = if (hideLeading || (icon == null && accessory is IconColor)) null else (FeatureCatalog.findByTitle(title) ?: FeatureCatalog.findByIcon(icon))
        val effectiveIcon = if (catalogEntry != null) catalogEntry.iconRes else icon
        val effectiveTile = catalogEntry?.tile ?: tint
        separatorInsetDp = if (effectiveIcon != null && !hideLeading) 58 else 16

        // Icon — colour-icon mode: hue-filled tile with a tinted icon at 60% of the tile size
        //         plain mode: 22dp icon in the icon colour
        // hideLeading: skip leading icon entirely — text spans full row width
        if (effectiveIcon != null && !hideLeading) {
            val isColorIcons = DesignSettings.isColorIcons()

            // Outer container: hue-filled tile (colour-icon mode) or just the icon (plain mode)
            val container = FrameLayout(context)
            if (isColorIcons) {
                // The tile drawable is sized from the same iconSizeDp used below for the
                // container's layout params.
                container.setBackground(HueDrawables.buildHueDrawable(context, effectiveTile, DesignSettings.getDensity().iconSizeDp()))
            }

            // In colour-icon mode the tint is the tile's shade for the light or dark theme. The
            // size is 60% of the tile, truncated to whole dp, so a 30dp tile gives 18dp.
            val icon: ImageView = IconViewFactory.createIcon(context, effectiveIcon,
                if (isColorIcons) AccentColor.shadeFor(effectiveTile, colors.isDark) else colors.iconColor,
                if (isColorIcons) (DesignSettings.getDensity().iconSizeDp() * 0.6f).toInt() else 22)
            // Recomputes the same dp size so the ImageView's layout params match the size given to
            // createIcon.
            val iiSize = if (isColorIcons) (DesignSettings.getDensity().iconSizeDp() * 0.6f).toInt() else 22
            val iconPx = DesignSettings.dpToPixels(context, iiSize)
            // Centred in the container, so in colour-icon mode the smaller icon sits in the middle
            // of the tile.
            container.addView(icon, FrameLayout.LayoutParams(iconPx, iconPx, Gravity.CENTER))

            val outerPx = DesignSettings.dpToPixels(context, DesignSettings.getDensity().iconSizeDp())
            val params = LayoutParams(outerPx, outerPx)
            // A 12dp gap separates the icon from the text column.
            params.setMarginEnd(DesignSettings.dpToPixels(context, 12))
            params.gravity = Gravity.CENTER_VERTICAL
            addView(container, params)
        }

        // Text column (flex 1)
        val textColumn = AssistUtils.newLinearLayout(context, VERTICAL)
        // Centring only the column's gravity lines up the title and subtitle; the title also gets
        // its own gravity below.
        if (centered) textColumn.setGravity(Gravity.CENTER_HORIZONTAL)

        // Title: danger colour when destructive, accent colour when checked
        val titleView = TextStyles.createStyledText(context, title, TextStyle2.Body,
            if (destructive) colors.danger else if (checked) colors.accentColor else colors.textPrimary)
        // Centered rows restyle the title as Headline, replacing the Body style set just above.
        // When unchecked and not destructive, the title takes the icon colour rather than the primary text colour.
        if (centered) {
            titleView.setGravity(Gravity.CENTER)
            TextStyles.applyStyle(
                titleView, TextStyle2.Headline,
                if (destructive) colors.danger else if (checked) colors.accentColor else colors.iconColor
            )
        }
        // The title is added first so the subtitle, and at large font the value or custom
        // accessory, stack beneath it.
        textColumn.addView(titleView, createLayoutParams(0, 0, 7))

        // Description, hidden on the Apple theme when longer than 24 chars or made of several sentences
        if (subtitle != null && (DesignSettings.getTheme() != Guard.APPLE || (subtitle.length <= 24 && !subtitle.contains(". ", false)))) {
            // On the Apple theme, "Sync now" (8 chars) shows, while "Keeps data. Syncs daily" (23
            // chars) is dropped for its ". ". Other themes always show the subtitle.
            val descText = TextStyles.createStyledText(context, subtitle, TextStyle2.Footnote, secondaryTextColor)
            val descParams = createLayoutParams(0, 0, 7)
            descParams.topMargin = DesignSettings.dpToPixels(context, 2)
            textColumn.addView(descText, descParams)
        }

        // Width 0 with weight 1 lets the text column take whatever width the icon, value and
        // accessory leave.
        addView(textColumn, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        // Value: positioned right of title.
        // At large font: stacked below title.
        // At normal font: inline to the right (title + value side by side).
        var valueView: TextView? = null
        // The local shadows the field of the same name; it is copied into the field once the
        // branch has placed the view.
        if (value != null) {
            val vs = if (isLargeFont) TextStyle2.Subhead else TextStyle2.Body
            valueView = TextStyles.createStyledText(context, value, vs, secondaryTextColor)
            if (isLargeFont) {
                val vp = createLayoutParams(0, 0, 7)
                vp.topMargin = DesignSettings.dpToPixels(context, 2)
                textColumn.addView(valueView, vp)
            } else {
                // Two-column: value on the right, max 2 lines, truncated, end-aligned
                valueView.setMaxLines(2)
                valueView.setEllipsize(TextUtils.TruncateAt.END)
                valueView.setGravity(Gravity.END)
                // Caps the inline value at 40% of the screen width, for example 432px on a
                // 1080px-wide display, so a long value wraps to two lines and ellipsizes instead
                // of squeezing the title.
                valueView.setMaxWidth(((context.getResources().displayMetrics.widthPixels * 0.4f).toInt()))
                val vp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                vp.setMarginStart(DesignSettings.dpToPixels(context, 8))
                addView(valueView, vp)
            }
        }
        this.valueView = valueView

        // Right accessory
        if (accessory == StateFlag.INACTIVE) {
            // StateFlag.INACTIVE and ACTIVE are matched by equality and give a chevron or a check
            // mark. ToggleState and ViewState are matched by type and carry their own data. Any
            // other accessory, such as the default IconColor, adds nothing on the right.
            val chevron = IconViewFactory.createIcon(context, R.drawable.ic_chevron_right,
                colors.chevronColor, 20)
            val chevSize = DesignSettings.dpToPixels(context, 20)
            val chevParams = LayoutParams(chevSize, chevSize)
            chevParams.setMarginStart(DesignSettings.dpToPixels(context, 6))
            addView(chevron, chevParams)
        } else if (accessory == StateFlag.ACTIVE) {
            val check = IconViewFactory.createIcon(context, R.drawable.ic_check, colors.iconColor, 22)
            val checkSize = DesignSettings.dpToPixels(context, 22)
            val checkParams = LayoutParams(checkSize, checkSize)
            checkParams.setMarginStart(DesignSettings.dpToPixels(context, 8))
            addView(check, checkParams)
        } else if (accessory is ToggleState) {
            // The box starts from the ToggleState's flag, not from the checked parameter. It is
            // non-clickable, non-focusable and hidden from accessibility, so taps and TalkBack
            // focus land on the row.
            checkBox = CheckBoxView2(context).also {
                it.setChecked(accessory.flag)
                it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                it.setClickable(false)
                it.setFocusable(false)
            }
            val toggleParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            toggleParams.setMarginStart(DesignSettings.dpToPixels(context, 12))
            addView(checkBox, toggleParams)
        } else if (accessory is ViewState) {
            if (isLargeFont) {
                // Large text: put accessory below the label.
                val compParams = createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 4)
                compParams.topMargin = DesignSettings.dpToPixels(context, 8)
                textColumn.addView(accessory.view, compParams)
            } else {
                val compParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                compParams.setMarginStart(DesignSettings.dpToPixels(context, 8))
                addView(accessory.view, compParams)
            }
        }

        // === Accessibility ===
        val accessibleText = listOfNotNull(title, subtitle, value).joinToString(". ")

        // Ripple for clickable rows
        if (clickListener != null || accessory is ToggleState) {
            // A toggle row becomes clickable and gets the ripple even without a clickListener. The
            // accessibility text joins the non-null strings with ". ", so title "Wi-Fi" with value
            // "On" reads "Wi-Fi. On".
            setClickable(true)
            setFocusable(true)
            setBackground(createRippleDrawable(0, getOverlayColor(colors), 0, context, 0))
            setOnClickListener(ClickHandler(21, this))
        }

        // Toggle rows get custom accessibility delegate since the whole row is clickable
        if (accessory is ToggleState) {
            // Toggle rows take an AccessibilityHelper delegate and other clickable rows a
            // RowAccessibilityDelegate. Plain rows get only the description and focus, so TalkBack
            // still reads each as one item.
            val onClick = ActionDispatcher5(15, this)
            contentDescription = accessibleText
            setFocusable(true)
            setAccessibilityDelegate(AccessibilityHelper(1, onClick))
        } else if (clickListener != null) {
            if (accessibleText != null) contentDescription = accessibleText
            setFocusable(true)
            setAccessibilityDelegate(RowAccessibilityDelegate())
        } else {
            contentDescription = accessibleText
            setFocusable(true)
        }
    }

    /** Update the inline checkbox state (for mutable toggle rows). */
    fun setChecked(checked: Boolean) {
        // Changes only the box; the title colour chosen from the constructor's checked argument
        // stays as built.
        checkBox?.let { it.setChecked(checked) }
    }

    /** Update the value text. */
    fun setValue(value: CharSequence) {
        // Keeps the layout chosen at construction; a row built without a value has no view to
        // update.
        valueView?.setText(value)
    }
}
