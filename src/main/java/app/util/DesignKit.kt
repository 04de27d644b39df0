package app.util

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import app.ui3.ButtonSize
import app.ui3.Density
import app.ui3.ThemeColors
import outbox.SharedPreferencesStore

// The DesignSettings values as top-level functions and Context / View extensions, the form most
// kit callers import.

fun Context.getThemeColorsFor(): ThemeColors = DesignSettings.getThemeColorsFor(this)
fun Context.designSettings(): ThemeColors = DesignSettings.getThemeColorsFor(this)
val Context.colors: ThemeColors get() = DesignSettings.getThemeColorsFor(this)
val themeColors: ThemeColors get() = DesignSettings.getThemeColors()

@JvmName("dpToPixelsOf")
fun dpToPixels(ctx: Context, value: Number): Int = DesignSettings.dpToPixels(ctx, value)
fun Context.dpToPixels(value: Number): Int = DesignSettings.dpToPixels(this, value)
fun Context.dpToPixelsFloat(value: Number): Float = DesignSettings.dpToPixelsFloat(this, value)
fun Context.dpToPx(value: Number): Int = DesignSettings.dpToPixels(this, value)
fun Context.dipToPx(value: Number): Int = DesignSettings.dpToPixels(this, value)
fun Context.dp(value: Number): Int = DesignSettings.dpToPixels(this, value)
fun Number.dpToPx(ctx: Context): Int = DesignSettings.dpToPixels(ctx, this)
fun Number.dp(ctx: Context): Int = DesignSettings.dpToPixels(ctx, this)

fun getDensityValue(size: ButtonSize = ButtonSize.STANDARD): Int = DesignSettings.getDensityValue(size)
fun getPaddingForHeight(heightDp: Int): Int = DesignSettings.getPaddingForHeight(heightDp)
var cachedDensity: Density?
    get() = DesignSettings.cachedDensity
    set(value) { DesignSettings.cachedDensity = value }
val preferences: SharedPreferencesStore? get() = DesignSettings.prefs

@JvmName("isReduceMotionOf")
fun isReduceMotion(ctx: Context): Boolean = DesignSettings.isReduceMotion(ctx)
fun Context.isReduceMotion(): Boolean = DesignSettings.isReduceMotion(this)
fun getThemeKey(): String = DesignSettings.getThemeKey()
fun wrapWithTheme(base: Context): ContextWrapper = DesignSettings.wrapWithTheme(base)

fun View.animateTranslationY(y: Float, duration: Long) = DesignSettings.animateTranslationY(this, y, duration)
fun View.performTickHaptic() = HapticFeedback.performTickHaptic(this)
fun View.performLongPressHaptic() = HapticFeedback.performLongPressHaptic(this)

/** A [sizeDp] icon of [drawableRes] tinted [tint]; IconViewFactory.createIcon. */
fun appCompatImageView(ctx: Context, drawableRes: Int, tint: Int, sizeDp: Int): android.widget.ImageView =
    IconViewFactory.createIcon(ctx, drawableRes, tint, sizeDp)

@JvmName("themeColorsOf")
fun getThemeColorsFor(ctx: Context): ThemeColors = DesignSettings.getThemeColorsFor(ctx)
fun themeColorsFor(ctx: Context): ThemeColors = DesignSettings.getThemeColorsFor(ctx)

/** The app's theme colours when no context is at hand ([DesignSettings.getThemeColors]). */
fun designSettings(): ThemeColors = DesignSettings.getThemeColors()
