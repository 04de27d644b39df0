/*
 * Builds themed Android views and drawables in code: buttons, chips, text fields, badges, icon
 * boxes and a bottom sheet. Most builders read ThemeColors from DesignSettings for the context and
 * convert dp values to pixels through it. Button and chip backgrounds go through
 * createInsetRipple, which wraps createRippleDrawable, which draws its content and mask with
 * createRoundedDrawable. Styled buttons also read the density preference held in DesignSettings.
 * The members after the divider comment forward to these builders under other names or argument
 * orders, and the two typealiases name the same object.
 */
package app.ui3

import app.calls.AssistUtils
import app.color.ColorUtils
import app.media.UiHelpers
import app.util.DensityUtils
import app.util.DesignSettings
import app.util.HueDrawables
import app.util.IconViewFactory
import app.util.ScrollLayouts
import app.util.dpToPixels
import app.util.dpToPixelsFloat
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.synoria.capture.R
import outbox.SharedPreferencesStore

object ThemedViews {
    /**
     * Styles a TextView as a button. COMPACT uses the Button text style and every other size uses
     * Body, and only FORM gets the 600-weight typeface. The kind picks the text colour here and
     * the fill in buildButtonBackground.
     */
    @JvmStatic fun applyStyledButton(target: TextView, kind: ButtonKind, size: ButtonSize) {
        val ctx = target.context
        val colors = DesignSettings.getThemeColorsFor(ctx)
        TextStyles.applyScaledStyle(
            target = target,
            style = if (size == ButtonSize.COMPACT) TextStyle2.Button else TextStyle2.Body,
            color = getButtonTextColor(colors, kind),
        )
        if (size == ButtonSize.FORM) {
            target.typeface = TextStyles.getTypeface(600)
        }
        target.gravity = Gravity.CENTER
        // The minimum height is the larger of 48 dp and the size's density value: 40 gives 48 dp,
        // and 56 gives 56 dp.
        target.minHeight = ctx.dpToPixels(maxOf(48, DensityUtils.getDensityValue(size)))
        target.minWidth = ctx.dpToPixels(48)
        target.background = buildButtonBackground(ctx, kind, size)
        // Vertical padding is derived from the size's density height. Horizontal padding is a
        // fixed 14 dp at start and end, which follow the layout direction.
        val vPadding = ctx.dpToPixels(DensityUtils.getPaddingForHeight(DensityUtils.getDensityValue(size)))
        target.setPaddingRelative(ctx.dpToPixels(14), vPadding, ctx.dpToPixels(14), vPadding)
        target.isClickable = true
        target.isFocusable = true
    }

    @JvmStatic fun applyDefaultStyledButton(target: TextView, kind: ButtonKind){
        applyStyledButton(target, kind, ButtonSize.STANDARD)
    }

    /**
     * This when is exhaustive over ButtonKind, as is the one in buildButtonBackground. A new kind
     * needs a branch in both, or the code will not compile.
     */
    @JvmStatic fun getButtonTextColor(colors: ThemeColors, kind: ButtonKind): Int =
        when (kind) {
            ButtonKind.Primary   -> colors.onPrimary
            ButtonKind.Secondary -> colors.onSurface
            ButtonKind.Ghost     -> colors.link
            ButtonKind.Destructive -> colors.danger
        }

    /**
     * Press tint is onSurface at a higher alpha in dark themes (0x26) than in light ones (0x1A).
     * buildButtonBackground and applyButtonStyle repeat this expression inline.
     */
    @JvmStatic fun getOverlayColor(c: ThemeColors): Int =
        ColorUtils.withAlpha(c.onSurface, if (c.isDark) 0x26 else 0x1A)

    /**
     * A strokeColor of 0, which equals Color.TRANSPARENT, gives a stroke width of 0. Any other
     * colour gets strokeWidthDp in pixels but never under 1 px, so a 0 dp width with a colour
     * still draws a 1 px edge.
     */
    @JvmStatic fun createRoundedDrawable(
        ctx: Context,
        fillColor: Int,
        radiusDp: Number,
        strokeColor: Int = 0,
        strokeWidthDp: Number = 1,
    ): SquircleDrawable {
        val radiusPx = ctx.dpToPixelsFloat(radiusDp)
        DesignSettings.getSquircleness()
        return SquircleDrawable(
            color = fillColor,
            radiusPx = radiusPx * 1.0f,
            strokeWidthPx = if (strokeColor != 0) {
                maxOf(1, ctx.dpToPixels(strokeWidthDp))
            } else 0,
            strokeColor = strokeColor,
        )
    }

    /**
     * Content and mask share radiusDp, so the ripple is confined to the same rounded shape. The
     * mask is opaque black because RippleDrawable uses only its alpha. The content has a 1 dp
     * stroke only when strokeColor is non-zero.
     */
    @JvmStatic fun createRippleDrawable(
        fillColor: Int,
        rippleColor: Int,
        strokeColor: Int,
        ctx: Context,
        radiusDp: Number = 0,
    ): RippleDrawable {
        val content = createRoundedDrawable(
            ctx = ctx,
            fillColor = fillColor,
            radiusDp = radiusDp,
            strokeColor = strokeColor,
            strokeWidthDp = 1,
        )
        val mask = createRoundedDrawable(
            ctx = ctx,
            fillColor = Color.BLACK,
            radiusDp = radiusDp,
            strokeColor = Color.TRANSPARENT,
            strokeWidthDp = 0,
        )
        return RippleDrawable(ColorStateList.valueOf(rippleColor), content, mask)
    }

    /**
     * Background used by applyStyledButton. The kind chooses the fill (Ghost is transparent), and
     * only Secondary gets an outline border. The density's height for the size is passed to
     * createInsetRipple as heightDp. Primary presses with translucent white, other kinds with the
     * onSurface overlay.
     */
    @JvmStatic fun buildButtonBackground(
        ctx: Context,
        kind: ButtonKind,
        size: ButtonSize,
    ): InsetDrawable {
        val colors = DesignSettings.getThemeColorsFor(ctx)
        val container = when (kind) {
            ButtonKind.Primary   -> colors.primary
            ButtonKind.Secondary -> colors.secondaryContainer
            ButtonKind.Ghost     -> Color.TRANSPARENT
            ButtonKind.Destructive -> colors.dangerContainer
        }
        val borderColor = if (kind == ButtonKind.Secondary) colors.outline else Color.TRANSPARENT
        // The density is read from the preferences once and cached.
        var density = DesignSettings.density
        if (density == null) {
            // A null prefs object or a missing key both give "compact". A stored key that matches
            // no Density also falls back to COMPACT.
            val key = DesignSettings.prefs?.getString("density", "compact") ?: "compact"
            density = Density.values().firstOrNull { it.key == key } ?: Density.COMPACT
            DesignSettings.density = density
        }
        val pillRadius = density.heightFor(size)
        val rippleTint = if (kind == ButtonKind.Primary) 0x33FFFFFF else ColorUtils.withAlpha(colors.onSurface, if (colors.isDark) 0x26 else 0x1A)
        return createInsetRipple(ctx, container, borderColor, pillRadius, rippleTint)
    }

    /**
     * Badge with a 999 dp corner radius and a 1 dp border in the text colour. A textColor of 0
     * leaves no border, because createRoundedDrawable drops a transparent stroke. Padding is 8 dp
     * at the sides and 2 dp at top and bottom.
     */
    @JvmStatic fun applyBadgeStyle(target: TextView, textColor: Int, fillColor: Int) {
        val ctx = target.context
        TextStyles.applyScaledStyle(target, TextStyle2.CaptionStrong, textColor)
        target.background = createRoundedDrawable(
            ctx = ctx, fillColor = fillColor, radiusDp = 999,
            strokeColor = if (textColor != 0) textColor else Color.TRANSPARENT,
            strokeWidthDp = 1,
        )
        target.setPaddingRelative(ctx.dpToPixels(8), ctx.dpToPixels(2), ctx.dpToPixels(8), ctx.dpToPixels(2))
    }

    /**
     * Chip fill is primary when selected, otherwise secondaryContainer for secondary, otherwise
     * surfaceVariant. Only an unselected secondary chip gets the outline border. The default
     * density value sets both the inset and the vertical padding. The text colour follows the
     * fill: onPrimary when selected, onSurface otherwise.
     */
    @JvmStatic fun applyButtonStyle(tv: TextView, selected: Boolean, secondary: Boolean) {
        val ctx = tv.context
        val colors = DesignSettings.getThemeColorsFor(ctx)
        tv.background = createInsetRipple(
            ctx,
            when {
                selected         -> colors.primary
                secondary        -> colors.secondaryContainer
                else             -> colors.surfaceVariant
            },
            if (selected || !secondary) Color.TRANSPARENT else colors.outline,
            DensityUtils.getDensityValue(),
            if (selected) 0x33FFFFFF else ColorUtils.withAlpha(colors.onSurface, if (colors.isDark) 0x26 else 0x1A),
        )
        tv.minHeight = ctx.dpToPixels(48)
        tv.minWidth  = ctx.dpToPixels(48)
        tv.gravity   = Gravity.CENTER
        val vPadding = ctx.dpToPixels(DensityUtils.getPaddingForHeight(DensityUtils.getDensityValue()))
        tv.setPaddingRelative(ctx.dpToPixels(14), vPadding, ctx.dpToPixels(14), vPadding)
        tv.setTextColor(if (selected) colors.onPrimary else colors.onSurface)
    }

    /**
     * For lines > 1, the multi-line flag is added to inputType and the field is top-aligned. It
     * shows from lines to lines + 4 rows, so 3 gives 3 to 7. Otherwise the field is single-line
     * with a Next action. The background is removed, so callers such as createTextField supply
     * their own.
     */
    @JvmStatic fun createEditText(ctx: Context, hint: String?, inputType: Int = 1, lines: Int = 1): EditText {
        val colors = DesignSettings.getThemeColorsFor(ctx)
        val text = EditText(ctx)
        text.hint = hint
        text.inputType = if (lines > 1) inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE else inputType
        if (lines > 1) {
            text.minLines = lines
            text.maxLines = lines + 4
            text.gravity = Gravity.TOP or Gravity.START
        } else {
            text.setSingleLine(true)
            text.imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }
        TextStyles.applyScaledStyle(text, TextStyle2.Body, colors.onSurface)
        text.setHintTextColor(colors.onSurfaceMuted)
        text.background = null
        text.setPaddingRelative(0, ctx.dpToPixels(2), 0, ctx.dpToPixels(4))
        text.minHeight = ctx.dpToPixels(48)
        text.highlightColor = ColorUtils.withAlpha(colors.primary, 0x44)
        // Adds the no-extract flag in the multi-line case too. The single-line branch already set
        // it, and OR keeps any other flags.
        text.imeOptions = text.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        return text
    }

    /** Ripple with a pill shape, inset vertically so that the touch target stays 48dp high. */
    @JvmStatic fun createInsetRipple(
        ctx: Context,
        fillColor: Int,
        strokeColor: Int,
        heightDp: Int,
        rippleColor: Int = getOverlayColor(DesignSettings.getThemeColorsFor(ctx)),
    ): InsetDrawable {
        // A 999 dp radius gives a pill. The inset is half the gap to 48 dp on each side: heightDp
        // 40 gives 4 dp top and bottom, 41 gives 3 dp by integer division, and 48 or more gives 0.
        val drawable = createRippleDrawable(fillColor, rippleColor, strokeColor, ctx, 999)
        val inset = UiHelpers.applyDimension(
            ctx,
            TypedValue.COMPLEX_UNIT_DIP,
            maxOf(0, (48 - heightDp) / 2).toFloat(),
        ).toInt()
        return InsetDrawable(drawable, 0, inset, 0, inset)
    }

    /**
     * Puts the single-line field on a 4 dp rounded surfaceVariant fill. The 12/8 dp padding here
     * replaces the 2/4 dp padding set by createEditText.
     */
    @JvmStatic fun createTextField(ctx: Context, hint: String?, inputType: Int = 1): EditText {
        val text = createEditText(ctx, hint, inputType, 1)
        text.background = createRoundedDrawable(ctx, DesignSettings.getThemeColorsFor(ctx).surfaceVariant, 4)
        text.setPaddingRelative(ctx.dpToPixels(12), ctx.dpToPixels(8), ctx.dpToPixels(12), ctx.dpToPixels(8))
        text.minHeight = ctx.dpToPixels(48)
        return text
    }

    /** [mask] is the default-argument mask of the compiled call form: bit 0 / 1 drop width / height. */
    @JvmStatic fun createLayoutParams(
        width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        mask: Int = 0,
    ): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        if (mask and 1 != 0) ViewGroup.LayoutParams.MATCH_PARENT else width,
        if (mask and 2 != 0) ViewGroup.LayoutParams.WRAP_CONTENT else height, 0f)

    /**
     * Vertical stack with a muted caption label over content. The content gets full width,
     * wrap-content height and a 2 dp gap below the label.
     */
    @JvmStatic fun createLabeledField(ctx: Context, label: String?, content: View): LinearLayout {
        val layout = LinearLayout(ctx)
        layout.orientation = LinearLayout.VERTICAL
        ScrollLayouts.applyDefaults(layout)
        layout.addView(TextStyles.createText(ctx, label, TextStyle2.Caption, DesignSettings.getThemeColorsFor(ctx).onSurfaceMuted))
        val params = createLayoutParams()
        params.topMargin = ctx.dpToPixels(2)
        layout.addView(content, params)
        return layout
    }

    /**
     * Pill row with a 12 dp sparkle icon, a 3 dp gap and the word "Auto". The row is marked
     * important for accessibility, so screen readers announce its contentDescription sentence.
     */
    @JvmStatic fun createAutoFilledBanner(ctx: Context): LinearLayout {
        val colors = DesignSettings.getThemeColorsFor(ctx)
        val layout = AssistUtils.createRow(ctx, 0)
        layout.background = createRoundedDrawable(ctx, colors.badgeBackground, 999)
        layout.setPaddingRelative(ctx.dpToPixels(6), ctx.dpToPixels(1), ctx.dpToPixels(8), ctx.dpToPixels(1))
        val icon = IconViewFactory.createIcon(ctx, R.drawable.ic_sparkle, colors.iconTint, 12)
        val params = LinearLayout.LayoutParams(ctx.dpToPixels(12), ctx.dpToPixels(12))
        params.marginEnd = ctx.dpToPixels(3)
        layout.addView(icon, params)
        layout.addView(TextStyles.createText(ctx, "Auto", TextStyle2.CaptionStrong, colors.badgeText))
        layout.contentDescription = "Filled in automatically. Please check it."
        layout.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        return layout
    }

    /**
     * Lazily creates the shared DesignPrefs. The second null check inside synchronized stops a
     * thread that waited on the lock from building a second instance. The store is opened on the
     * application context, not on the context passed in.
     */
    @JvmStatic fun getDesignPrefs(ctx: Context): DesignPrefs =
        DesignPrefs.instance ?: synchronized(this) {
            DesignPrefs.instance ?: DesignPrefs(
                SharedPreferencesStore(ctx.applicationContext, "design_prefs")
            ).also { DesignPrefs.instance = it }
        }

    /**
     * Selectable chip that uses the unselected-secondary or selected look from applyButtonStyle.
     * Clicking calls onClick but does not change isSelected, so the caller's onClick must handle
     * any change of selection.
     */
    @JvmStatic fun createRadioOption(ctx: Context, label: CharSequence, selected: Boolean, onClick: (() -> Any?)?): TextView {
        val view = TextView(ctx)
        view.text = label
        view.isClickable = true
        view.isFocusable = true
        val colors = DesignSettings.getThemeColorsFor(view.context)
        view.isSelected = selected
        applyButtonStyle(view, selected, true)
        // Runs after applyButtonStyle, so this style and colour are the last ones set.
        // SubheadStrong is used when selected, Subhead otherwise.
        TextStyles.applyScaledStyle(
            view,
            if (selected) TextStyle2.SubheadStrong else TextStyle2.Subhead,
            if (selected) colors.onPrimary else colors.onSurface,
        )
        view.contentDescription = label
        view.isFocusable = true
        // The lambda reads isSelected on each query, so later changes to isSelected are reported
        // without a new delegate.
        view.accessibilityDelegate = RoleAccessibilityDelegate("android.widget.RadioButton", 0) { view.isSelected }
        view.setOnClickListener { onClick?.invoke() }
        return view
    }

    /**
     * Link-coloured text action with a 48 dp minimum height and ButtonAccessibilityDelegate.
     */
    @JvmStatic fun createTextAction(ctx: Context, label: CharSequence, onClick: () -> Any?): TextView {
        val colors = DesignSettings.getThemeColorsFor(ctx)
        val view = TextView(ctx)
        view.text = label
        view.gravity = Gravity.CENTER_VERTICAL
        view.minHeight = ctx.dpToPixels(48)
        TextStyles.applyScaledStyle(view, TextStyle2.SubheadStrong, colors.link)
        view.isClickable = true
        view.isFocusable = true
        view.contentDescription = label
        view.isFocusable = true
        view.accessibilityDelegate = ButtonAccessibilityDelegate()
        // Fill 0 and stroke 0 leave only the ripple, on a 4 dp rounded shape, visible while
        // pressed.
        view.background = createRippleDrawable(0, getOverlayColor(colors), 0, ctx, 4)
        view.setOnClickListener { onClick() }
        return view
    }

    /**
     * Gets the unselected secondary chip look. The style call runs first, then applyButtonStyle
     * sets the text colour to onSurface again.
     */
    @JvmStatic fun createTappableText(ctx: Context, label: CharSequence, onClick: () -> Any?): TextView {
        val view = TextView(ctx)
        view.text = label
        TextStyles.applyScaledStyle(view, TextStyle2.SubheadStrong, DesignSettings.getThemeColorsFor(ctx).onSurface)
        applyButtonStyle(view, false, true)
        view.contentDescription = label
        view.isFocusable = true
        view.accessibilityDelegate = ButtonAccessibilityDelegate()
        view.setOnClickListener { onClick() }
        return view
    }

    /**
     * A key that IconCatalog.find does not resolve yields a bare View with no layout params. When
     * coloured icons are on, the box gets a hue background and the glyph gets the hue's icon
     * colour. Otherwise only the glyph is drawn, with iconTint. The box is sizeDp square with an 8
     * dp end margin in LinearLayout params, and it is hidden from accessibility.
     */
    @JvmStatic fun createIconView(sizeDp: Int, ctx: Context, key: String?): View {
        val colors = DesignSettings.getThemeColorsFor(ctx)
        val spec = IconCatalog.find(key) ?: return View(ctx)
        val hue = spec.hue
        val tinted = DesignSettings.isColoredIcons()
        val layout = FrameLayout(ctx)
        if (tinted) {
            layout.background = HueDrawables.background(ctx, hue, sizeDp)
        }
        // The glyph takes 62% of the icon box.
        val iconSize = (sizeDp * 0.62f).toInt()
        // sizeDp 40 gives iconSize 24, since 24.8 is truncated. That value sizes both the icon and
        // its centred frame params.
        layout.addView(
            IconViewFactory.createIcon(ctx, spec.iconRes, if (tinted) hue.iconColor(colors.isDark) else colors.iconTint, iconSize),
            FrameLayout.LayoutParams(ctx.dpToPixels(iconSize), ctx.dpToPixels(iconSize), Gravity.CENTER),
        )
        layout.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        val params = LinearLayout.LayoutParams(ctx.dpToPixels(sizeDp), ctx.dpToPixels(sizeDp))
        params.marginEnd = ctx.dpToPixels(8)
        layout.layoutParams = params
        return layout
    }

    /**
     * Clips the view's drawing to the outline its background drawable provides.
     */
    @JvmStatic fun clipToRoundedOutline(view: View) {
        view.clipToOutline = true
        view.outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    /**
     * Shows content as a bottom sheet over a scrim inside host and returns the PanelDismisser. The
     * scrim is added before the sheet, so it lies beneath it in the FrameLayout. Scrim taps and
     * drag-to-close call dismiss, the sheet's onClose calls dismissImmediate, and onDismiss is
     * handed to the dismisser.
     */
    @JvmStatic fun showBottomSheet(host: FrameLayout, content: BottomSheetLayout, heightFraction: Float = 0.9f, onDismiss: () -> Unit = {}): PanelDismisser {
        val ctx = host.context
        val colors = DesignSettings.getThemeColorsFor(ctx)
        val overlay = View(ctx).apply {
            setBackgroundColor(colors.scrim)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        host.addView(overlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))

        val screenHeight = ctx.resources.displayMetrics.heightPixels
        val sheetParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        )
        host.addView(content, sheetParams)
        // Sets wrap-content height again on the params the host now holds for content.
        content.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        content.scroll.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        // Posted, so it runs after addView on a later UI-thread pass. With a 2000 px screen and
        // the default 0.9, the value passed is 1800 px.
        content.post { content.measureAndApplyMinHeight((screenHeight * heightFraction).toInt()) }

        val dismisser = PanelDismisser(backdrop = overlay, panel = content, host = host, onDismiss = onDismiss)
        overlay.setOnClickListener { dismisser.dismiss() }
        content.installDragToClose { dismisser.dismiss() }
        content.onClose = { dismisser.dismissImmediate() }

        // With reduced motion, the scrim shows at full alpha at once and the sheet stays visible.
        // Otherwise the scrim fades in over 250 ms and the sheet stays invisible until the posted
        // dispatchOnSheetOpen runs.
        if (!DesignSettings.isReduceMotion(ctx)) {
            overlay.alpha = 0f
            overlay.animate().alpha(1f).setDuration(250).start()
            content.visibility = View.INVISIBLE
            content.post { content.dispatchOnSheetOpen() }
        }

        return dismisser
    }

    // ── the same builders under the names and call forms other callers use ─────

    @JvmStatic fun linearParams(
        width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        mask: Int = 0,
    ): LinearLayout.LayoutParams = createLayoutParams(width, height, mask)

    /**
     * Always passes mask 0, so width and height go through unchanged.
     */
    @JvmStatic fun fullWidthLp(
        width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    ): LinearLayout.LayoutParams = createLayoutParams(width, height)

    /** [mask] bit 3 drops the stroke colour; bit 4 (the stroke width) is always the default. */
    @JvmStatic fun createDefaultRoundedDrawable(
        ctx: Context, fillColor: Int, radiusDp: Number, strokeColor: Int = 0, mask: Int = 0,
    ): SquircleDrawable = createRoundedDrawable(ctx, fillColor, radiusDp, if (mask and 8 != 0) 0 else strokeColor)

    /**
     * No stroke: strokeColor and the stroke width keep their defaults.
     */
    @JvmStatic fun rounded(ctx: Context, fillColor: Int, radiusDp: Number): SquircleDrawable =
        createRoundedDrawable(ctx, fillColor, radiusDp)

    /** [mask] bit 2 drops the input type, bit 3 the line count. */
    @JvmStatic fun createEditTextWithDefaults(
        ctx: Context, hint: String?, inputType: Int = 1, lines: Int = 1, mask: Int = 0,
    ): EditText = createEditText(ctx, hint, if (mask and 4 != 0) 1 else inputType, if (mask and 8 != 0) 1 else lines)

    /**
     * Always a single-line field, because lines stays at its default of 1.
     */
    @JvmStatic fun editText(ctx: Context, hint: String?, inputType: Int = 1): EditText =
        createEditText(ctx, hint, inputType)

    /**
     * The ripple colour is the theme's overlay colour for ctx.
     */
    @JvmStatic fun createDefaultInsetRipple(ctx: Context, fillColor: Int, strokeColor: Int, heightDp: Int): InsetDrawable =
        createInsetRipple(ctx, fillColor, strokeColor, heightDp)

    /**
     * textAction and link (below) both forward to createTextAction.
     */
    @JvmStatic fun textAction(ctx: Context, label: CharSequence, onClick: () -> Any?): TextView =
        createTextAction(ctx, label, onClick)

    /**
     * make (below) forwards here, and all of these reach TextStyles.createStyledText.
     */
    @JvmStatic fun createStyledText(context: Context, text: CharSequence, style: TextStyle2, color: Int): TextView =
        TextStyles.createStyledText(context, text, style, color)

    /**
     * createChip and createChoice (below) both forward to createRadioOption.
     */
    @JvmStatic fun createChip(ctx: Context, label: CharSequence, selected: Boolean, onClick: (() -> Any?)?): TextView =
        createRadioOption(ctx, label, selected, onClick)
    /**
     * Builds the secondary chip look through createTappableText.
     */
    @JvmStatic fun button(ctx: Context, label: CharSequence, onClick: () -> Any?): TextView = createTappableText(ctx, label, onClick)
    /**
     * A null s becomes an empty string before styling.
     */
    @JvmStatic fun text(ctx: Context, s: CharSequence?, style: TextStyle2, color: Int): TextView =
        TextStyles.createStyledText(ctx, s ?: "", style, color)
    @JvmStatic fun styleBadge(target: TextView, textColor: Int, fillColor: Int) = applyBadgeStyle(target, textColor, fillColor)
    /**
     * Always uses ButtonSize.STANDARD.
     */
    @JvmStatic fun styleButton(target: TextView, kind: ButtonKind) = applyDefaultStyledButton(target, kind)
    /**
     * pressedColor and getOverlayColors both return getOverlayColor.
     */
    @JvmStatic fun pressedColor(c: ThemeColors): Int = getOverlayColor(c)
    @JvmStatic fun getOverlayColors(c: ThemeColors): Int = getOverlayColor(c)
    /**
     * roundedBackground and roundedDrawable (below) both forward with the mask, so mask bit 8
     * drops strokeColor.
     */
    @JvmStatic fun roundedBackground(ctx: Context, fillColor: Int, radiusDp: Number, strokeColor: Int = 0, mask: Int = 0): SquircleDrawable =
        createDefaultRoundedDrawable(ctx, fillColor, radiusDp, strokeColor, mask)
    @JvmStatic fun roundedDrawable(ctx: Context, fillColor: Int, radiusDp: Number, strokeColor: Int = 0, mask: Int = 0): SquircleDrawable =
        createDefaultRoundedDrawable(ctx, fillColor, radiusDp, strokeColor, mask)
    /**
     * Passes a stroke width; createRoundedDrawable still raises it to at least 1 px when
     * strokeColor is non-zero.
     */
    @JvmStatic fun strokedDrawable(ctx: Context, fillColor: Int, radiusDp: Number, strokeColor: Int, strokeWidthDp: Number): SquircleDrawable =
        createRoundedDrawable(ctx, fillColor, radiusDp, strokeColor, strokeWidthDp)
    /**
     * selectable, rowBackground and pressable keep createRippleDrawable's argument order.
     * cardBackground lists strokeColor before rippleColor and reorders them when it forwards.
     */
    @JvmStatic fun selectable(fillColor: Int, rippleColor: Int, strokeColor: Int, ctx: Context, radiusDp: Number): RippleDrawable =
        createRippleDrawable(fillColor, rippleColor, strokeColor, ctx, radiusDp)
    @JvmStatic fun rowBackground(fillColor: Int, rippleColor: Int, strokeColor: Int, ctx: Context, radiusDp: Number): RippleDrawable =
        createRippleDrawable(fillColor, rippleColor, strokeColor, ctx, radiusDp)
    /**
     * clipToOutline, clipOutline and styleRow all forward to clipToRoundedOutline.
     */
    @JvmStatic fun clipToOutline(view: View) = clipToRoundedOutline(view)
    @JvmStatic fun clipOutline(view: View) = clipToRoundedOutline(view)
    @JvmStatic fun styleRow(view: View) = clipToRoundedOutline(view)
    /**
     * Uses the 0.9 height fraction and a no-op dismiss callback.
     */
    @JvmStatic fun showSheet(host: FrameLayout, content: BottomSheetLayout): PanelDismisser = showBottomSheet(host, content)
    /** [show] at [heightFraction]; [defaultsMask] 8 leaves the dismiss callback at its default. */
    @JvmStatic fun showSheet(host: FrameLayout, content: BottomSheetLayout, heightFraction: Float, defaultsMask: Int): PanelDismisser = show(host, content, heightFraction)
    /**
     * Callers that omit the last two arguments get 0.9 and a no-op onDismiss.
     */
    @JvmStatic fun show(host: FrameLayout, content: BottomSheetLayout, heightFraction: Float = 0.9f, onDismiss: () -> Unit = {}): PanelDismisser =
        showBottomSheet(host, content, heightFraction, onDismiss)
    /**
     * The stroke width stays at its 1 dp default.
     */
    @JvmStatic fun createThemedIconBoxDrawable(ctx: Context, fillColor: Int, radiusDp: Number, strokeColor: Int): SquircleDrawable =
        createRoundedDrawable(ctx, fillColor, radiusDp, strokeColor)
    /** A card: [fillColor] with a 1 dp [strokeColor] edge and a [rippleColor] press. */
    @JvmStatic fun cardBackground(fillColor: Int, strokeColor: Int, rippleColor: Int, ctx: Context, radiusDp: Number): RippleDrawable =
        createRippleDrawable(fillColor, rippleColor, strokeColor, ctx, radiusDp)
    /**
     * Reads ThemeColors.stroke. The button and chip builders above use outline for their borders
     * instead.
     */
    @JvmStatic fun cardStroke(c: ThemeColors): Int = c.stroke
    /** The kit's builders under the names other screens call them by. */
    @JvmStatic fun make(ctx: Context, text: CharSequence, style: TextStyle2, color: Int): TextView = createStyledText(ctx, text, style, color)
    /**
     * applyChipState and pill both forward to applyButtonStyle unchanged.
     */
    @JvmStatic fun applyChipState(tv: TextView, selected: Boolean, secondary: Boolean) = applyButtonStyle(tv, selected, secondary)
    @JvmStatic fun pill(tv: TextView, selected: Boolean, secondary: Boolean) = applyButtonStyle(tv, selected, secondary)
    @JvmStatic fun pressable(fillColor: Int, rippleColor: Int, strokeColor: Int, ctx: Context, radiusDp: Number): RippleDrawable =
        createRippleDrawable(fillColor, rippleColor, strokeColor, ctx, radiusDp)
    @JvmStatic fun link(ctx: Context, label: CharSequence, onClick: () -> Any?): TextView = createTextAction(ctx, label, onClick)
    @JvmStatic fun createChoice(ctx: Context, label: CharSequence, selected: Boolean, onClick: (() -> Any?)?): TextView =
        createRadioOption(ctx, label, selected, onClick)
}

/** ThemedViews under the names some screens use. */
typealias Drawables = ThemedViews
/**
 * Both aliases name the same object, so Drawables and Sheets reach these same members.
 */
typealias Sheets = ThemedViews
