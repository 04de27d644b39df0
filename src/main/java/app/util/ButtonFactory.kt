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
    fun primaryButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: ()->Unit) =
        ChipButton(
            ctx = ctx,
            kind = ButtonKind.Primary,
            text = label,
            iconRes = iconRes,
            size = ButtonSize.STANDARD,
            onClick = onClick
        )
        
    /**
     * Creates a secondary button with standard size.
     */
    fun secondaryButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Unit) =
        ChipButton(
            ctx = ctx,
            kind = ButtonKind.Secondary,
            text = label,
            iconRes = iconRes,
            size = ButtonSize.STANDARD,
            onClick = onClick
        )

    /**
     * Creates a destructive button (for negative actions) with standard size.
     */
    fun destructiveButton(ctx: Context, text: String, iconRes: Int? = null, onClick: () -> Unit) =
        ChipButton(
            ctx = ctx,
            kind = ButtonKind.Destructive,
            text = text,
            iconRes = iconRes,
            size = ButtonSize.STANDARD,
            onClick = onClick
        )

    /**
     * Creates a text button (typically for tertiary actions) with standard size.
     */
    fun textButton(ctx: Context, label: CharSequence, iconRes: Int? = null, onClick: () -> Unit) =
        ChipButton(
            ctx = ctx,
            kind = ButtonKind.Text,
            text = label,
            iconRes = iconRes,
            size = ButtonSize.STANDARD,
            onClick = onClick
        )
        
    /**
     * Creates a primary button without an icon, in the given size.
     */
    fun sizedPrimaryButton(ctx: Context, text: String, size: ButtonSize, onClick: () -> Unit) =
        ChipButton(
            ctx = ctx,
            kind = ButtonKind.Primary,
            text = text,
            iconRes = null,
            size = size,
            onClick = onClick
        )
        
    /**
     * Creates a secondary button with compact size (for smaller UI areas).
     */
    fun compactSecondaryButton(ctx: Context, text: String, onClick: () -> Unit) =
        ChipButton(
            ctx = ctx,
            kind = ButtonKind.Secondary,
            text = text,
            iconRes = null,
            size = ButtonSize.COMPACT,
            onClick = onClick
        )
}
