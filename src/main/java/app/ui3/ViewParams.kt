package app.ui3

import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.view.ViewGroup
import android.widget.LinearLayout

// ThemedViews' layout params and backgrounds as top-level functions, the form callers in this
// package and some screens use.

/** [mask] is the default-argument mask of the compiled call form: bit 0 / 1 drop width / height. */
fun createLayoutParams(
    width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    mask: Int = 0,
): LinearLayout.LayoutParams = ThemedViews.createLayoutParams(width, height, mask)

/** Full width, [height] high; [mask] is the compiled call form's mask (the width is always full). */
fun fullWidth(mask: Int = 0, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT): LinearLayout.LayoutParams =
    ThemedViews.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)

fun createDefaultRoundedDrawable(ctx: Context, fillColor: Int, radiusDp: Number, strokeColor: Int = 0, mask: Int = 0): SquircleDrawable =
    ThemedViews.createDefaultRoundedDrawable(ctx, fillColor, radiusDp, strokeColor, mask)

fun createRippleDrawable(fillColor: Int, rippleColor: Int, strokeColor: Int, ctx: Context, radiusDp: Number): RippleDrawable =
    ThemedViews.createRippleDrawable(fillColor, rippleColor, strokeColor, ctx, radiusDp)

fun createDefaultInsetRipple(ctx: Context, fillColor: Int, strokeColor: Int, heightDp: Int): InsetDrawable =
    ThemedViews.createInsetRipple(ctx, fillColor, strokeColor, heightDp)

fun getOverlayColor(c: ThemeColors): Int = ThemedViews.getOverlayColor(c)

fun clipToRoundedOutline(view: android.view.View) = ThemedViews.clipToRoundedOutline(view)

fun buildButtonBackground(ctx: Context, kind: ButtonKind, size: ButtonSize): InsetDrawable =
    ThemedViews.buildButtonBackground(ctx, kind, size)

fun getButtonTextColor(colors: ThemeColors, kind: ButtonKind): Int = ThemedViews.getButtonTextColor(colors, kind)

fun lp(width: Int = ViewGroup.LayoutParams.MATCH_PARENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT): LinearLayout.LayoutParams =
    ThemedViews.createLayoutParams(width, height)
fun lpMatch(): LinearLayout.LayoutParams = ThemedViews.createLayoutParams()
fun matchWrap(): LinearLayout.LayoutParams = ThemedViews.createLayoutParams()
fun linearParams(width: Int = ViewGroup.LayoutParams.MATCH_PARENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT): LinearLayout.LayoutParams =
    ThemedViews.createLayoutParams(width, height)

fun applyStyle(tv: android.widget.TextView, style: TextStyle2, color: Int?) = TextStyles.applyStyle(tv, style, color)
fun createStyledText(ctx: Context, s: CharSequence, style: TextStyle2, color: Int): android.widget.TextView =
    TextStyles.createStyledText(ctx, s, style, color)

fun android.widget.TextView.applyStyledButton(kind: ButtonKind, size: ButtonSize) = ThemedViews.applyStyledButton(this, kind, size)
fun android.widget.TextView.applyBadgeStyle(textColor: Int, fillColor: Int) = ThemedViews.applyBadgeStyle(this, textColor, fillColor)
fun ThemeColors.overlayColor(): Int = ThemedViews.getOverlayColor(this)
fun android.widget.FrameLayout.showDefaultBottomSheet(sheet: BottomSheetLayout): PanelDismisser = ThemedViews.showBottomSheet(this, sheet)
fun android.view.View.animateEnter(type: AnimationType, tx: Float = 0f, ty: Float = 0f, sc: Float = 1f, delayMs: Long = 0) =
    Animations.animateEnter(this, type, tx, ty, sc, delayMs)
