/*
 * Builds a horizontal banner row holding a tone-coloured icon, a text column that takes the spare
 * width, and an optional text button at the end. The background and accent colours come from the
 * theme colours combined with the tone, and the accent is reused for the icon, the APPLE-theme
 * border and the drawn strip. Drawing is enabled so `onDraw` can add the strip on top of the
 * background. The banner is focusable with a content description built from its text, and Danger
 * and Success banners are announced politely as live regions.
 */
package app.ui3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.IconViewFactory
import app.util.LoadingViews

/** Coloured banner with an icon, a title, an optional subtitle and an optional action: outlined in the accent colour on the APPLE theme, otherwise marked by a thin accent strip. */
class ToneBanner(context: Context, tone: Tone, title: CharSequence, subtitle: CharSequence? = null, actionLabel: String? = null, action: (() -> Any?)? = null) : LinearLayout(context) {
    /**
     * Created once and reused on every draw; only its colour is set per frame.
     */
    val stripePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    val accentColor: Int

    /** The compiled default-argument call form: [mask] leaves the action out. */
    constructor(context: Context, tone: Tone, title: CharSequence, subtitle: CharSequence?, mask: Int) : this(context, tone, title, subtitle)

    init {
        val colors = DesignSettings.getThemeColorsFor(context)
        val dims = LoadingViews.dimensionsFor(colors, tone)
        val bg = (dims.first as Number).toInt()
        // The pair from `dimensionsFor` is read as (background, accent), and both values must be
        // Numbers.
        accentColor = (dims.second as Number).toInt()
        orientation = HORIZONTAL
        // Gravity depends only on the label. A label without an action still centres vertically
        // even though no button is added.
        gravity = if (actionLabel != null) Gravity.CENTER_VERTICAL else Gravity.TOP
        // The APPLE theme gets a 16 dp-style radius with an accent-coloured outline. Other themes
        // use 6 with a transparent one, leaving the strip in `onDraw` as the only accent.
        background = ThemedViews.createDefaultRoundedDrawable(context, bg, if (DesignSettings.theme == Guard.APPLE) 16 else 6, if (DesignSettings.theme == Guard.APPLE) accentColor else Color.TRANSPARENT)
        // ViewGroups skip `onDraw` by default, so without this call the strip would never be
        // painted.
        setWillNotDraw(false)
        setPaddingRelative(DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 10), DesignSettings.dpToPixels(context, 8), DesignSettings.dpToPixels(context, 10))

        val icon = IconViewFactory.createIcon(context, LoadingViews.iconFor(tone), accentColor, 22)
        addView(icon, ThemedViews.createLayoutParams(DesignSettings.dpToPixels(context, 22), DesignSettings.dpToPixels(context, 22)).apply {
            topMargin = DesignSettings.dpToPixels(context, 1)
            marginEnd = DesignSettings.dpToPixels(context, 12)
        })

        val bodyCol = LinearLayout(context).apply { orientation = VERTICAL }
        bodyCol.addView(TextStyles.createStyledText(context, title, TextStyle2.SubheadStrong, colors.primaryText))
        if (subtitle != null) {
            bodyCol.addView(TextStyles.createStyledText(context, subtitle, TextStyle2.Footnote, colors.secondaryText).apply {
                layoutParams = ThemedViews.createLayoutParams().apply { topMargin = DesignSettings.dpToPixels(context, 2) }
            })
        }
        // A zero width with weight 1 makes the text column fill the remaining space, which pushes
        // the button to the end.
        addView(bodyCol, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // The button needs both a label and an action; either one alone adds nothing.
        if (actionLabel != null && action != null) {
            val actionButton = ButtonFactory.textButton(context, actionLabel, null, action).apply {
                setPaddingRelative(DesignSettings.dpToPixels(context, 10), 0, DesignSettings.dpToPixels(context, 10), 0)
            }
            addView(actionButton, ThemedViews.createLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        accessibilityLiveRegion = if (tone == Tone.Danger || tone == Tone.Success) View.ACCESSIBILITY_LIVE_REGION_POLITE else View.ACCESSIBILITY_LIVE_REGION_NONE
        // Joins the non-null parts with ". ". For example, title "Saved" with subtitle "3 records"
        // reads "Saved. 3 records".
        contentDescription = listOfNotNull(title, subtitle).joinToString(". ")
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
    }

    override fun onDraw(canvas: Canvas) {
        // Clips to the rounded shape and, outside the APPLE theme, paints a thin accent strip along the left edge.
        super.onDraw(canvas)
        // A 6 dp radius, which matches the non-APPLE background's corner value.
        val r = DesignSettings.dpToPixelsFloat(context, 6).toFloat()
        val surface = Path().apply { addRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(surface)
        if (DesignSettings.theme != Guard.APPLE) {
            stripePaint.color = accentColor
            // The strip is 4 dp wide and runs the full height, and the clip rounds its corners to
            // the shape.
            canvas.drawRect(0f, 0f, DesignSettings.dpToPixelsFloat(context, 4f).toFloat(), height.toFloat(), stripePaint)
        }
        // Drops the clip so later drawing on this canvas is not confined to the rounded shape.
        canvas.restore()
    }
}
