/*
 * Draws a filled circle whose colour pair comes from the name, with up to two initials centred on
 * it. Colours and initials are fixed in the constructor. onMeasure forces a square of size dp
 * whatever the parent asks, and onDraw scales the text to the measured width.
 */
package app.ui3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import app.util.DesignSettings
import com.synoria.capture.assist.TextHelpers
import app.media.UiHelpers

/**
 * Paints coloured initials on a filled circle.
 */
class InitialsAvatar(
    private val size: Int,
    ctx: Context,
    name: String
) : View(ctx) {

    private val fillPaint: Paint
    private val textPaint: Paint
    private val initials: String

    init {
        val colors = DesignSettings.getThemeColorsFor(ctx)
        val colorPairs = if (colors.isDark) AvatarPalette.SECONDARY_PAIRS else AvatarPalette.PRIMARY_PAIRS

        // Trimming and lowercasing first gives "Ann Lee" and " ann lee" the same colour. floorMod
        // maps even a negative hash into 0..5.
        val hash = name.trim().lowercase().hashCode()
        val idx = Math.floorMod(hash, 6).coerceIn(0, 5)
        val (bgArgb, txtArgb) = colorPairs[idx]

        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgArgb }
        textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = txtArgb
            textAlign = Paint.Align.CENTER
            typeface = TextStyles.getTypeface(600)
        }

        val parts = name.trim().split(Regex("\\s+"))
        // Tokens with no letter or digit, such as "&", are skipped, so "Tom & Jerry" uses the
        // first letters of Tom and Jerry.
        val words = parts.filter { w -> w.any { it.isLetterOrDigit() } }
        initials = when {
            // A blank name splits into one empty token, which the filter drops, so it shows "?",
            // as does a name made only of symbols.
            words.isEmpty() -> "?"
            words.size == 1 -> AvatarPalette.firstLetter(words.first())
            else -> TextHelpers.concatTwoPlain(AvatarPalette.firstLetter(words.first()), AvatarPalette.firstLetter(words.last()))
        }

        // Decorative avatar, hidden from TalkBack.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both measure specs are ignored, so the view is always size dp square.
        val px = UiHelpers.dpToPx(context, 1, size.toFloat()).toInt()
        setMeasuredDimension(px, px)
    }

    override fun onDraw(canvas: Canvas) {
        val r = width / 2f
        canvas.drawCircle(r, r, r, fillPaint)
        // Two initials use a smaller font; on a 100px view that is 38px against 44px for one.
        val fontSize = width.toFloat() * if (initials.length > 1) 0.38f else 0.44f
        textPaint.textSize = fontSize
        // Shifting the baseline by half of ascent plus descent centres the glyphs vertically on r.
        val y = r - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(initials, r, y, textPaint)
    }
}
