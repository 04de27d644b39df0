/*
 * Builds ChipButton instances in four kinds (primary, secondary, destructive and text) at standard
 * size, plus a primary in a chosen size and a compact secondary, both without icons. Each builder
 * passes the context, label, optional drawable resource and click callback straight to ChipButton.
 * Every other function forwards unchanged to one of these builders, so a change to a builder
 * reaches all of its aliases.
 */
package app.util

import android.content.Context
import app.ui3.ButtonKind
import app.ui3.ButtonSize
import app.ui3.ChipButton

/**
 * Factory for creating common button configurations.
 * Consolidates ChipButton construction patterns throughout the app.
 */
object ButtonFactory {
    /**
     * Creates a primary button with standard size.
     */
    @JvmStatic fun primaryButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) =
        ChipButton(
            context = ctx,
            kind = ButtonKind.Primary,
            label = label,
            iconRes = iconRes,
            size = ButtonSize.STANDARD,
            onClick = onClick
        )
        
    /**
     * Creates a secondary button with standard size.
     */
    @JvmStatic fun secondaryButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) =
        ChipButton(
            context = ctx,
            kind = ButtonKind.Secondary,
            label = label,
            iconRes = iconRes,
            size = ButtonSize.STANDARD,
            onClick = onClick
        )

    /**
     * Creates a destructive button (for negative actions) with standard size.
     */
    @JvmStatic fun destructiveButton(ctx: Context, text: String, iconRes: Int? = null, onClick: () -> Any?) =
        ChipButton(
            context = ctx,
            kind = ButtonKind.Destructive,
            label = text,
            iconRes = iconRes,
            size = ButtonSize.STANDARD,
            onClick = onClick
        )

    /**
     * Creates a text button (typically for tertiary actions) with standard size.
     */
    @JvmStatic fun textButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) =
        ChipButton(
            context = ctx,
            kind = ButtonKind.Text,
            label = label,
            iconRes = iconRes,
            size = ButtonSize.STANDARD,
            onClick = onClick
        )
        
    /** A primary button in [size] (ActivityPanel's "Mark done"). */
    @JvmStatic fun primary(ctx: Context, label: String, size: ButtonSize, onClick: () -> Any?) = sizedPrimaryButton(ctx, label, size, onClick)

    /**
     * Creates a primary button without an icon, in the given size.
     */
    @JvmStatic fun sizedPrimaryButton(ctx: Context, text: String, size: ButtonSize, onClick: () -> Any?) =
        ChipButton(
            context = ctx,
            kind = ButtonKind.Primary,
            label = text,
            iconRes = null,
            size = size,
            onClick = onClick
        )
        
    /**
     * Creates a secondary button with compact size (for smaller UI areas).
     */
    @JvmStatic fun compactSecondaryButton(ctx: Context, text: String, onClick: () -> Any?) =
        ChipButton(
            context = ctx,
            kind = ButtonKind.Secondary,
            label = text,
            iconRes = null,
            size = ButtonSize.COMPACT,
            onClick = onClick
        )

    // ── the same buttons under the names other callers use ─────────────

    @JvmStatic fun primaryLabelButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = primaryButton(ctx, label, iconRes, onClick)
    /**
     * Overloads the sized primary above. A call that passes a ButtonSize resolves to that one,
     * since its size has no default. A call with only a label, and optionally an icon, resolves
     * here and is always STANDARD size.
     */
    @JvmStatic fun primary(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = primaryButton(ctx, label, iconRes, onClick)
    /**
     * These names give the same Primary, standard-size button as primaryButton. Only the name
     * differs, so callers may use any of them.
     */
    @JvmStatic fun createPrimaryLabelButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = primaryButton(ctx, label, iconRes, onClick)
    @JvmStatic fun createFilledButtonWithLabel(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = primaryButton(ctx, label, iconRes, onClick)
    @JvmStatic fun filledButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = primaryButton(ctx, label, iconRes, onClick)
    @JvmStatic fun pillButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = primaryButton(ctx, label, iconRes, onClick)
    /**
     * The bare name button still gives a Primary kind, not a neutral or secondary style.
     */
    @JvmStatic fun button(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = primaryButton(ctx, label, iconRes, onClick)

    /**
     * Aliases for secondaryButton: Secondary kind, standard size, optional icon.
     */
    @JvmStatic fun secondaryLabelButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = secondaryButton(ctx, label, iconRes, onClick)
    @JvmStatic fun secondary(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = secondaryButton(ctx, label, iconRes, onClick)
    @JvmStatic fun createOutlinedButtonWithLabel(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = secondaryButton(ctx, label, iconRes, onClick)
    /**
     * chip here is a Secondary ChipButton. It is unrelated to ChipFactory, which builds cycling
     * SettingsRows.
     */
    @JvmStatic fun chip(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = secondaryButton(ctx, label, iconRes, onClick)

    /**
     * Aliases for textButton: Text kind, standard size, optional icon.
     */
    @JvmStatic fun link(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = textButton(ctx, label, iconRes, onClick)
    @JvmStatic fun createTextButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Any?) = textButton(ctx, label, iconRes, onClick)

    /**
     * The destructive aliases take a String label rather than a CharSequence, matching
     * destructiveButton. A styled CharSequence must be turned into a String before it is passed
     * here.
     */
    @JvmStatic fun danger(ctx: Context, label: String, iconRes: Int? = null, onClick: () -> Any?) = destructiveButton(ctx, label, iconRes, onClick)
    @JvmStatic fun destructive(ctx: Context, label: String, iconRes: Int? = null, onClick: () -> Any?) = destructiveButton(ctx, label, iconRes, onClick)
    @JvmStatic fun negativeActionButton(ctx: Context, label: String, iconRes: Int? = null, onClick: () -> Any?) = destructiveButton(ctx, label, iconRes, onClick)

    /**
     * Same as the size-taking primary overload: the icon is always null and the size is the
     * caller's.
     */
    @JvmStatic fun createPrimaryButton(ctx: Context, label: String, size: ButtonSize, onClick: () -> Any?) = sizedPrimaryButton(ctx, label, size, onClick)
}
