package app.ui3

import android.graphics.Color

/**
 * The colours of one theme state (light or dark, with the chosen accent and contrast), made by
 * [Theme.themeColors]. The constructor takes the base palette; every other field is a role that
 * callers read, derived from it.
 */
class ThemeColors(
    @JvmField val isDark: Boolean,
    @JvmField val accent: Int,
    @JvmField val background: Int,
    @JvmField val surface: Int,
    @JvmField val surfaceVariant: Int,
    @JvmField val textPrimary: Int,
    @JvmField val textSecondary: Int,
    @JvmField val textTertiary: Int,
    @JvmField val divider: Int,
    @JvmField val outline: Int,
    @JvmField val danger: Int,
    @JvmField val success: Int,
    @JvmField val warning: Int,
    @JvmField val info: Int,
) {
    @JvmField val dark = isDark

    // Accent roles
    @JvmField val primary = accent
    @JvmField val accentColor = accent
    @JvmField val link = accent
    @JvmField val brand = accent
    @JvmField val focusColor = accent
    @JvmField val focusedLabelColor = accent
    @JvmField val progressColor = accent
    @JvmField val actionTint = accent
    @JvmField val accentText = accent
    @JvmField val ghostText = accent
    @JvmField val iconColor = accent
    @JvmField val onPrimary = Color.WHITE
    @JvmField val onAccent = Color.WHITE
    @JvmField val selectedText = Color.WHITE
    @JvmField val accentSoft = withAlpha(accent, 0x1F)
    @JvmField val accentContainer = accentSoft
    @JvmField val highlight = withAlpha(accent, 0x33)

    // Text roles
    @JvmField val onSurface = textPrimary
    @JvmField val onSecondary = textPrimary
    @JvmField val text = textPrimary
    @JvmField val textColor = textPrimary
    @JvmField val primaryText = textPrimary
    @JvmField val textStrong = textPrimary
    @JvmField val headline = textPrimary
    @JvmField val label = textPrimary
    @JvmField val onSurfaceVariant = textSecondary
    @JvmField val onSurfaceMuted = textSecondary
    @JvmField val secondaryText = textSecondary
    @JvmField val secondaryLabel = textSecondary
    @JvmField val textMuted = textSecondary
    @JvmField val muted = textSecondary
    @JvmField val mutedText = textSecondary
    @JvmField val secondaryColor = textSecondary
    @JvmField val caption = textSecondary
    @JvmField val unselectedText = textSecondary
    @JvmField val idleColor = textSecondary
    @JvmField val iconTint = textSecondary
    @JvmField val icon = textSecondary
    @JvmField val hintColor = textTertiary
    @JvmField val chevronColor = textTertiary
    @JvmField val disabledText = textTertiary

    // Surfaces and lines
    @JvmField val surfaceColor = surface
    @JvmField val cardBackground = surface
    @JvmField val surfaceMuted = surfaceVariant
    @JvmField val secondaryContainer = surfaceVariant
    @JvmField val chipFill = surfaceVariant
    @JvmField val controlFill = surfaceVariant
    @JvmField val actionFill = surfaceVariant
    @JvmField val fillColor = surfaceVariant
    @JvmField val border = outline
    @JvmField val separator = divider
    @JvmField val stroke = divider
    @JvmField val disabledFill = withAlpha(textPrimary, 0x14)
    @JvmField val scrim = 0x66000000
    @JvmField val ripple = withAlpha(textPrimary, if (isDark) 0x26 else 0x1A)
    @JvmField val controlHighlight = ripple

    // Status roles: a fill at about 12% and a stroke at 40% of the status colour
    @JvmField val error = danger
    @JvmField val errorColor = danger
    @JvmField val alert = danger
    @JvmField val onDestructive = danger
    @JvmField val dangerContainer = withAlpha(danger, 0x1F)
    @JvmField val neutralFill = surfaceVariant
    @JvmField val neutralStroke = divider
    @JvmField val accentFill = accentSoft
    @JvmField val accentStroke = withAlpha(accent, 0x66)
    @JvmField val successFill = withAlpha(success, 0x1F)
    @JvmField val successStroke = withAlpha(success, 0x66)
    @JvmField val warningFill = withAlpha(warning, 0x1F)
    @JvmField val warningStroke = withAlpha(warning, 0x66)
    @JvmField val errorFill = dangerContainer
    @JvmField val errorStroke = withAlpha(danger, 0x66)
    @JvmField val infoFill = withAlpha(info, 0x1F)
    @JvmField val infoStroke = withAlpha(info, 0x66)
    @JvmField val badgeBackground = accentSoft
    @JvmField val badgeFill = badgeBackground
    @JvmField val placeholderFill = surfaceVariant
    @JvmField val badgeText = accent

    // The same roles under the names other screens read
    @JvmField val secondary = textSecondary
    @JvmField val secondaryTextColor = textSecondary
    @JvmField val mutedTextColor = textSecondary
    @JvmField val mutedColor = textSecondary
    @JvmField val subtleText = textSecondary
    @JvmField val footnote = textSecondary
    @JvmField val labelText = textSecondary
    @JvmField val statusColor = textSecondary
    @JvmField val headerColor = textSecondary
    @JvmField val neutral = textSecondary
    @JvmField val badgeDefaultText = textSecondary
    @JvmField val emph = textPrimary
    @JvmField val titleColor = textPrimary
    @JvmField val hint = textTertiary
    @JvmField val hintText = textTertiary
    @JvmField val chevronTint = textTertiary
    @JvmField val inactiveColor = textTertiary
    @JvmField val disabled = disabledText
    @JvmField val accentStrong = accent
    @JvmField val onAccentContainer = accent
    @JvmField val linkColor = accent
    @JvmField val addText = accent
    @JvmField val activeColor = accent
    @JvmField val selectedStroke = accent
    @JvmField val selectedFill = accent
    @JvmField val tint = accent
    @JvmField val stripe = accent
    @JvmField val lightAccent = accent
    @JvmField val darkAccent = accent
    @JvmField val badgeFirst = accent
    @JvmField val badgeFirstText = onPrimary
    @JvmField val badgeSecondText = accent
    @JvmField val accentTint = accentSoft
    @JvmField val secondaryAccent = accentSoft
    @JvmField val accentSurface = accentSoft
    @JvmField val accentCardColor = accentSoft
    @JvmField val highlightColor = highlight
    @JvmField val bg = background
    @JvmField val backgroundColor = background
    @JvmField val card = surface
    @JvmField val cardColor = surface
    @JvmField val cardFill = surface
    @JvmField val panel = surface
    @JvmField val panelFill = surface
    @JvmField val panelColor = surface
    @JvmField val sectionFill = surface
    @JvmField val rowFill = surface
    @JvmField val chipBackground = surfaceVariant
    @JvmField val chipColor = surfaceVariant
    @JvmField val tileFill = surfaceVariant
    @JvmField val fieldFill = surfaceVariant
    @JvmField val inputBoxBg = surfaceVariant
    @JvmField val fill = surfaceVariant
    @JvmField val trackColor = surfaceVariant
    @JvmField val answerSurface = surfaceVariant
    @JvmField val idleSurface = surfaceVariant
    @JvmField val mutedSurface = surfaceVariant
    @JvmField val neutralBg = surfaceVariant
    @JvmField val badgeDefault = surfaceVariant
    @JvmField val labelBackground = surfaceVariant
    @JvmField val borderColor = outline
    /** The press overlay on a surface (ThemedViews.getOverlayColor). */
    @JvmField val pressed = withAlpha(onSurface, if (isDark) 0x26 else 0x1A)
    @JvmField val normalStroke = outline
    @JvmField val gridColor = divider
    @JvmField val overlay = ripple
    @JvmField val ok = success
    @JvmField val positive = success
    @JvmField val successColor = success
    @JvmField val successText = success
    @JvmField val successBackground = successFill
    @JvmField val successSoft = successFill
    @JvmField val successContainer = successFill
    @JvmField val warn = warning
    @JvmField val warningColor = warning
    @JvmField val warningText = warning
    @JvmField val warnBg = warningFill
    @JvmField val warningBackground = warningFill
    @JvmField val attentionBackground = warningFill
    @JvmField val warningSurface = warningFill
    @JvmField val urgent = danger
    @JvmField val negative = danger
    @JvmField val errorText = danger
    @JvmField val dangerText = danger
    @JvmField val textError = danger
    @JvmField val errorBorder = danger
    @JvmField val dangerBg = dangerContainer
    @JvmField val dangerSoft = dangerContainer
    @JvmField val dangerSurface = dangerContainer
    /** The filled star of a favourite record. */
    @JvmField val favourite = warning

    companion object {
        /** The light theme with the blue accent. */
        @JvmField val DEFAULT: ThemeColors = Theme.APPLE.themeColors(false, Accent.BLUE, false)

        private fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)
    }
}
