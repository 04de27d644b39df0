package app.ui3

import app.util.DesignSettings

/** The design themes; the app has one. */
enum class Theme(val key: String, val cornerScale: Float, val squircleness: Float) {
    APPLE("apple", 1f, 0.6f);

    /** The colours of this theme with the user's accent and contrast choice. */
    fun themeColors(isDark: Boolean): ThemeColors =
        themeColors(isDark, DesignSettings.getAccent(), DesignSettings.isHighContrast())

    fun themeColors(isDark: Boolean, accent: Accent, highContrast: Boolean): ThemeColors {
        val hue = { c: AccentColor -> c.colorFor(isDark, highContrast) }
        return if (isDark) ThemeColors(
            isDark = true,
            accent = hue(accent.hue),
            background = 0xFF000000.toInt(),
            surface = 0xFF1C1C1E.toInt(),
            surfaceVariant = 0xFF2C2C2E.toInt(),
            textPrimary = 0xFFFFFFFF.toInt(),
            textSecondary = if (highContrast) 0xE6EBEBF5.toInt() else 0x99EBEBF5.toInt(),
            textTertiary = if (highContrast) 0xB3EBEBF5.toInt() else 0x66EBEBF5.toInt(),
            divider = if (highContrast) 0xFF545458.toInt() else 0x99545458.toInt(),
            outline = if (highContrast) 0xFF636366.toInt() else 0xFF38383A.toInt(),
            danger = hue(AccentColor.Red),
            success = hue(AccentColor.Green),
            warning = hue(AccentColor.Orange),
            info = hue(AccentColor.Blue),
        ) else ThemeColors(
            isDark = false,
            accent = hue(accent.hue),
            background = 0xFFF2F2F7.toInt(),
            surface = 0xFFFFFFFF.toInt(),
            surfaceVariant = 0xFFF2F2F7.toInt(),
            textPrimary = 0xFF000000.toInt(),
            textSecondary = if (highContrast) 0xE63C3C43.toInt() else 0x993C3C43.toInt(),
            textTertiary = if (highContrast) 0xB33C3C43.toInt() else 0x4D3C3C43.toInt(),
            divider = if (highContrast) 0xFF8E8E93.toInt() else 0x4A3C3C43,
            outline = if (highContrast) 0xFF8E8E93.toInt() else 0xFFC6C6C8.toInt(),
            danger = hue(AccentColor.Red),
            success = hue(AccentColor.Green),
            warning = hue(AccentColor.Orange),
            info = hue(AccentColor.Blue),
        )
    }

    companion object {
        /** The colours in effect now. */
        @JvmStatic fun current(): ThemeColors = DesignSettings.getThemeColors()

        /** The theme stored under [id]; an unknown id gives APPLE. */
        @JvmStatic fun fromId(id: String?): Theme = entries.firstOrNull { it.key == id } ?: APPLE
    }
}

/** The theme under the names other callers use. */
typealias Guard = Theme
typealias DesignStyle = Theme
typealias ThemeStyle = Theme
