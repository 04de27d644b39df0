package app.kit

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.ui3.ThemedViews
import app.util.ButtonFactory
import app.util.DesignSettings

/**
 * The plain view kit of the activity screen (ActivityPanel): texts, a card, rows, sections, a
 * chip, a link, a banner and buttons in the current palette. [mask] is the decompiled
 * default-argument mask of its caller (the palette is always the current one).
 */
class UiKit(val context: Context, @Suppress("UNUSED_PARAMETER") mask: Int = 0) {
    private fun dp(value: Int) = DesignSettings.dpToPixels(context, value)

    /** A text of [size] sp in [color], bold when [bold]. */
    fun text(text: CharSequence, size: Float, color: Int, bold: Boolean): TextView = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /** A secondary text in the palette's muted colour. */
    fun muted(text: CharSequence, size: Float): TextView = text(text, size, DesignSettings.palette().muted, false)

    /** A rounded, padded column on [color]. */
    fun card(color: Int): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = ThemedViews.roundedBackground(context, color, 12)
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }

    /** A horizontal row, children centred vertically. */
    fun row(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
    }

    /** A panel under the commands: a card on the palette's card colour, with space above. */
    fun section(): LinearLayout = card(DesignSettings.palette().card).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8) }
    }

    /** A small rounded label: [ink] on [fill]. */
    fun chip(fill: Int, ink: Int, label: CharSequence): TextView = text(label, 12f, ink, true).apply {
        background = ThemedViews.roundedBackground(context, fill, 10)
        setPadding(dp(8), dp(2), dp(8), dp(2))
    }

    /** A tappable text in the accent colour. */
    fun link(text: CharSequence, onClick: () -> Any?): TextView = ThemedViews.createTextAction(context, text, onClick)

    /** A message on a [color] background. */
    fun banner(color: Int, text: CharSequence): View = text(text, 13f, DesignSettings.palette().text, false).apply {
        background = ThemedViews.roundedBackground(context, color, 10)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8) }
    }

    /** A primary or secondary button. */
    fun button(label: CharSequence, onClick: () -> Any?, primary: Boolean): View =
        if (primary) ButtonFactory.primary(context, label, null, onClick) else ButtonFactory.secondary(context, label, null, onClick)
}
