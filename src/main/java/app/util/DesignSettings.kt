package app.util

import android.content.Context
import android.content.res.Configuration
import android.os.SystemClock
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.View
import app.activity.MathUtils
import app.calls.AssistUtils
import app.overlay.SettingsListener
import outbox.SharedPreferencesStore
import app.ui3.Accent
import app.ui3.Appearance
import app.ui3.ButtonSize
import app.ui3.Density
import app.ui3.TextSize
import app.ui3.Theme
import app.ui3.ThemeColors
import com.synoria.capture.R
import app.media.UiHelpers

/**
 * Centralized helper for all UI design settings:
 *
 *  • Appearance  — Light / Dark / System
 *  • Density     — spacing
 *  • Text size   — scales the rendered text size (clamped to 0.7x–2.0x)
 *  • Theme       — Apple
 *  • Color icons — color vs mono
 *  • High contrast — stronger text/line contrast
 *
 * Values are read from the "design_prefs" store and held in process-level singleton fields.
 */
object DesignSettings {

    /**
     * Null until initPrefs() runs. Getters read with a null store fall back to their defaults.
     */
    @Volatile var prefs: SharedPreferencesStore? = null
    /**
     * Cached on the first getTextSize() call, and nothing here clears it. A changed "text_size"
     * therefore only shows once this field is reset.
     */
    @JvmField @Volatile  var textSize: TextSize? = null

    /**
     * Cached on the first getAppearance() call. If that call runs before initPrefs(), SYSTEM is
     * cached for the rest of the process.
     */
    @JvmField @Volatile var appearance: Appearance? = null
    /**
     * Cached on the first getDensity() call. The same initPrefs() ordering rule applies as for
     * appearance.
     */
    @JvmField @Volatile var density: Density? = null

    @Volatile var settingsListener: SettingsListener? = null

    @JvmField @Volatile var theme: Theme? = null

    // Application context captured in initPrefs(); used by getThemeColors() and
    // isHighContrast() where no context is passed in.
    @Volatile private var appContext: Context? = null

    // ── public API ─────────────────────────────────────────────────────────

    /**
     * Returns a [Context] whose Configuration matches the user's appearance and text size
     * choice.
     */
    fun withAppearance(context: Context): Context {
        // Must run before any getter, because each getter caches its first result, including a
        // default read from a null store.
        initPrefs(context)
        val appearance = getCurrentAppearance()  // dark / light / system , assume it from the app Settings
        // Fast path: nothing to override → return base as-is
        if (appearance == Appearance.SYSTEM && getTextSize() == TextSize.DEFAULT) {
            return context
        }
        // Copies the current configuration so every field not touched below keeps its value.
        val override = Configuration(context.resources.configuration)
        if(getCurrentAppearance() != Appearance.SYSTEM ) {
            // Clears only the night bits and sets them, so the UI mode type bits survive.
            override.uiMode = (override.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                    (if (getCurrentAppearance() == Appearance.DARK) Configuration.UI_MODE_NIGHT_YES
                    else Configuration.UI_MODE_NIGHT_NO)
        }
        if (getTextSize() != TextSize.DEFAULT) {
            // Scales the system font scale rather than replacing it. For example, 1.3 × 1.8 =
            // 2.34, which is clamped to 2.0.
            override.fontScale = MathUtils.clamp(override.fontScale * getTextSize().scale, 0.7f, 2.0f)
        }
         return context.createConfigurationContext(override)
    }

    /**
     * Without a captured application context, this always yields the light colors.
     */
    @JvmStatic fun getThemeColors(): ThemeColors = getTheme().themeColors(isDark = appContext?.let { isDark(it) } ?: false )

    /**
     * toInt() truncates, so 1.9 px becomes 1.
     */
    @JvmStatic fun dpToPixels(ctx: Context, number: Number): Int = UiHelpers.dpToPx(ctx, 1, number.toFloat()).toInt()

    @JvmStatic fun dpToPixelsFloat(ctx: Context, number: Number): Float = UiHelpers.dpToPx(ctx, 1, number.toFloat())

    @JvmStatic fun getAccent(): Accent {
        // This is read on every call and not cached. A null store or an unknown key gives BLUE.
        val value = prefs?.getString( "accent", "blue")
        return Accent.entries.find { it.key == value } ?: Accent.BLUE
    }

    // { get entirely from app store setting theme, density , apperance etc. and only acess the store once when init them }

    @JvmStatic fun getAppearance(): Appearance {
        // The return inside run exits getAppearance itself; the cached value is set on the way
        // out.
        return appearance ?: run {
            val value = if (prefs != null) {
                prefs?.getString("appearance", "system")
            } else {
                "system"
            }
            return (Appearance.entries.find { it.key == value } ?: Appearance.SYSTEM).also { appearance = it }
        }
    }

    @JvmStatic fun getDensity(): Density {
        return density ?: run {
            val value = if (prefs != null) {
                prefs?.getString("density", "compact")
            } else {
                "compact"
            }
            return (Density.entries.find { it.key == value } ?: Density.COMPACT).also { density = it }
        }
    }


    /** The appearance in effect; resolves the theme first. */
    fun getCurrentAppearance(): Appearance {
        // Called first so the theme is cached before the appearance is read.
        getTheme()
        return getAppearance()
    }

    /**
     * Any value other than "mono", including a missing store, means color icons.
     */
    @JvmStatic fun isColorIcons(): Boolean =
        prefs?.getString( "icon_style", "color") != "mono"


    // True when the in-app "Increase contrast" switch or the system high-text-contrast setting is on.
    @JvmStatic fun isHighContrast( ): Boolean{
        // Any exception from the secure-settings lookup counts as off, so only the in-app switch
        // decides.
        return (isIncreaseContrast() || runCatching {
            Settings.Secure.getInt(appContext?.contentResolver,
                "high_text_contrast_enabled", 0) == 1
        }.getOrElse {false})
    }
    /**
     * The in-app "Increase contrast" switch. Off by default.
     */
    fun isIncreaseContrast(): Boolean = prefs?.prefs?.getBoolean("increase_contrast" ,false) == true

    /**
     * Resolves and caches the theme so later calls are a plain field read.
     */
    fun initTheme() {
        getTheme()
    }

    /** The user's chosen text size. */
    @JvmStatic fun getTextSize(): TextSize {
        return textSize ?: run {
            val value = if (prefs != null) {
                prefs?.getString ( "text_size", "default")
            }
            else {
                "default"
            }
            return (TextSize.entries.find { it.key == value } ?: TextSize.DEFAULT).also { textSize = it }
        }
    }

    @JvmStatic fun getTheme(): Theme {
        // Once a theme is cached, later calls return the field without touching the store.
        return theme
            ?: prefs?.getString( "theme", "apple")
                .let { Theme.APPLE }
                .also { theme = it }
    }

    fun initPrefs(ctx: Context) {
        // Only the first context is kept. Holding the application context rather than an activity
        // avoids keeping an activity alive.
        if (appContext == null) appContext = ctx.applicationContext
        if (prefs == null) prefs = SharedPreferencesStore(ctx.applicationContext, "design_prefs")
    }

    /**
     * Whether dark mode is actually in effect for this app right now, accounting for an
     * explicit Dark/Light choice in settings.
     *
     * [getCurrentAppearance] alone is not enough here: when the user chooses "System" it
     * returns [Appearance.SYSTEM] and never reveals which mode is actually showing. System resolves
     * to dark when the night mode of the application context (or else the given context) is on.
     */
    @JvmStatic fun isDark(context: Context?): Boolean {
        context?.let { initPrefs(it) }
        return when (getCurrentAppearance()) {
            Appearance.DARK -> true
            Appearance.LIGHT -> false
            Appearance.SYSTEM -> {
                (appContext ?: context)
                    ?.resources
                    ?.configuration
                    ?.uiMode
                    ?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    /**
     * Stable key of the current text size, density and appearance state.
     */
    fun getThemeKey(): String {
        val size = getTextSize()
        val spacing = getDensity()
        val mode = getAppearance()
        // Called only to cache the theme; the key ends in a fixed "|apple".
        getTheme()
        return  AssistUtils.newBuilderFour(size.key, "|", spacing.key, "|",
            mode.key).append("|apple").toString()
    }


    @JvmStatic fun  getThemeColorsFor(ctx: Context): ThemeColors  {
        return getTheme().themeColors( isDark(ctx))
    }

    @Volatile private var reduceMotion = false
    /**
     * Zero means never checked. The first call always reads the settings.
     */
    @Volatile var reduceMotionCheckedAt = 0L

    @JvmStatic fun isReduceMotion( ctx: Context): Boolean {
        val now = SystemClock.uptimeMillis()
        // Results are reused for 400 ms. A check at 1000 serves calls until 1399, and 1400 reads
        // again.
        if (now - reduceMotionCheckedAt < 400L && reduceMotionCheckedAt != 0L) return reduceMotion
        // The in-app "motion_off" switch is read first. Because of ||, the global setting is read
        // only when that switch is off.
        reduceMotion = runCatching {
            ctx.applicationContext.getSharedPreferences("oqc_feedback", 0).getBoolean("motion_off", false)
        }.getOrElse { false } ||
                runCatching {
                    // A duration scale of 0 means the system has animations turned off. A missing
                    // value reads as 1, meaning animations stay on.
                    Settings.Global.getFloat(
                        ctx.contentResolver,
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f
                    ) == 0f
                }.getOrElse { false }


        reduceMotionCheckedAt = now
        return reduceMotion
    }


    @JvmStatic fun animateTranslationY(v: View, y: Float, dur: Long) {
        val ctx = v.context
        if (isReduceMotion(ctx)) {
            // Cancels any running animation so it cannot overwrite the value set directly.
            v.animate().cancel(); v.translationY = y; return
        }
        v.animate().translationY(y).setDuration(dur).start()
    }


    // Wraps base in the app theme with the user's appearance and text size applied.
    @JvmStatic fun wrapWithTheme(base: Context): ContextThemeWrapper {
        initPrefs(base)
        // Starts from an empty Configuration so only the fields set here override the base. Fields
        // left unset stay undefined and keep the base values.
        val config = Configuration().apply {
            if (getCurrentAppearance() != Appearance.SYSTEM) uiMode = if (getCurrentAppearance() == Appearance.DARK)
                Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
            if (getTextSize() != TextSize.DEFAULT)
                fontScale = MathUtils.clamp(base.resources.configuration.fontScale * getTextSize().scale, 0.7f, 2.0f)
        }
        // applyOverrideConfiguration() must run before the wrapper's resources are first used, so
        // it is applied right at construction.
        return ContextThemeWrapper(base, R.style.Theme_OQC).apply { applyOverrideConfiguration(config) }
    }

    // ── the same settings under the names callers use ─────────────────────

    /** The colours in effect now (see [getThemeColors]). */
    val themeColors: ThemeColors @JvmName("themeColorsNow") get() = getThemeColors()
    @JvmStatic fun themeColors(ctx: Context): ThemeColors = getThemeColorsFor(ctx)
    @JvmStatic fun colors(ctx: Context): ThemeColors = getThemeColorsFor(ctx)
    @JvmStatic fun colors(): ThemeColors = getThemeColors()
    @JvmStatic fun colorsFor(ctx: Context): ThemeColors = getThemeColorsFor(ctx)
    @JvmStatic fun themeColorsOf(ctx: Context): ThemeColors = getThemeColorsFor(ctx)
    @JvmStatic fun themeColorsFor(ctx: Context): ThemeColors = getThemeColorsFor(ctx)
    @JvmStatic fun getPalette(ctx: Context): ThemeColors = getThemeColorsFor(ctx)
    @JvmStatic fun current(ctx: Context): ThemeColors = getThemeColorsFor(ctx)
    @JvmStatic fun current(): ThemeColors = getThemeColors()
    @JvmStatic fun palette(): ThemeColors = getThemeColors()
    @JvmStatic fun palette(ctx: Context): ThemeColors = getThemeColorsFor(ctx)
    /** Whether the app shows dark now (its stored choice, else the system's night mode). */
    @JvmStatic fun isDark(): Boolean = isDark(null)
    @JvmStatic fun active(): ThemeColors = getThemeColors()

    @JvmStatic fun dp(ctx: Context, number: Number): Int = dpToPixels(ctx, number)
    @JvmStatic fun px(ctx: Context, number: Number): Int = dpToPixels(ctx, number)
    @JvmStatic fun dpToPx(ctx: Context, number: Number): Int = dpToPixels(ctx, number)
    @JvmStatic fun toPx(ctx: Context, number: Number): Int = dpToPixels(ctx, number)
    @JvmStatic fun dimensionToPixels(ctx: Context, number: Number): Int = dpToPixels(ctx, number)
    @JvmStatic fun dpFloat(ctx: Context, number: Number): Float = dpToPixelsFloat(ctx, number)
    @JvmStatic fun toPxFloat(ctx: Context, number: Number): Float = dpToPixelsFloat(ctx, number)
    @JvmStatic fun pxF(ctx: Context, number: Number): Float = dpToPixelsFloat(ctx, number)

    /** The density cache and the prefs store under their other names. */
    var cachedDensity: Density?
        get() = density
        set(value) { density = value }
    val store: SharedPreferencesStore? get() = prefs
    var motionCheckedAt: Long
        get() = reduceMotionCheckedAt
        set(value) { reduceMotionCheckedAt = value }

    @JvmStatic fun get(): Density = getDensity()
    /** Visible height in dp of a button of [size] at the active density. */
    @JvmStatic fun getDensityValue(size: ButtonSize = ButtonSize.STANDARD): Int = getDensity().sizeFor(size)
    @JvmStatic fun densityOf(size: ButtonSize): Int = getDensityValue(size)
    /** Vertical padding that centres one line of text (about 20dp) in a control [heightDp] high. */
    @JvmStatic fun getPaddingForHeight(heightDp: Int): Int = maxOf(2, (heightDp - 20) / 2)

    @JvmStatic fun reduceMotion(ctx: Context): Boolean = isReduceMotion(ctx)
    @JvmStatic fun colorIcons(): Boolean = isColorIcons()
    @JvmStatic fun isColoredIcons(): Boolean = isColorIcons()
    @JvmStatic fun themeKey(): String = getThemeKey()
    @JvmStatic fun themed(ctx: Context): Context = wrapWithTheme(ctx)
    @JvmStatic fun themedContext(ctx: Context): Context = wrapWithTheme(ctx)
    @JvmStatic fun style(): Theme = getTheme()
    @JvmStatic fun cornerScale(): Float = getTheme().cornerScale
    @JvmStatic fun getSquircleness(): Float = getTheme().squircleness

    /** The cached appearance (theme, text size, density, light/dark) that the screens draw with. */
    object Font {
        /** Drops the cached choices, so the next read takes the stored ones. */
        fun refresh() { theme = null; textSize = null; density = null; appearance = null }
        fun reload() = refresh()
    }
    @JvmField val font: Font? = Font
}
