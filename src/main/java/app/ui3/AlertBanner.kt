/*
 * Builds a horizontal banner in the constructor: a tone-colored background, a 20dp icon, a message
 * that fills the spare width and an optional tappable action. The tone sets the colors and the
 * icon. It also sets whether the banner is a polite live region, the prefix of its spoken
 * description and, at large font scales, a line cap.
 */
package app.ui3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.util.DesignSettings
import app.util.IconViewFactory
import app.util.LoadingViews

class AlertBanner @JvmOverloads constructor(
    context: Context,
    val tone: Tone,
    text: CharSequence,
    action: String? = null,
    onAction: (() -> Unit)? = null
) : LinearLayout(context) {

    val message: TextView

    init {
        val theme = DesignSettings.getThemeColorsFor(context)
        // The tone yields a color pair. The first fills the background drawable; the second tints
        // the icon and is also passed to that drawable.
        val (toneBg, toneIcon) = LoadingViews.dimensionsFor(theme, tone)

        message = TextStyler.createStyledText(context, text, TextStyle2.Subhead, theme.textPrimary)

        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }

        // A LinearLayout skips onDraw by default, so drawing is turned on here for the override
        // below to run.
        setWillNotDraw(false)

        orientation = HORIZONTAL
        gravity = Gravity.TOP
        background = ThemedViews.createDefaultRoundedDrawable(context, toneBg, 16, toneIcon, 16)

        val displayMetrics = context.resources.displayMetrics
        // A screen counts as landscape only when wider than tall. A square screen gets the 10dp
        // portrait padding; landscape gets 6dp.
        val isLandscape = displayMetrics.widthPixels > displayMetrics.heightPixels
        val verticalPadding = DesignSettings.dpToPixels(context, if (isLandscape) 6 else 10)
        setPaddingRelative(
            DesignSettings.dpToPixels(context, 12), verticalPadding,
            DesignSettings.dpToPixels(context, 12), verticalPadding
        )

        val iconView = IconViewFactory.createIcon(context, LoadingViews.iconFor(tone), toneIcon, 20)
        addView(iconView, LinearLayout.LayoutParams(
            DesignSettings.dpToPixels(context, 20),
            DesignSettings.dpToPixels(context, 20)
        ).apply {
            topMargin = DesignSettings.dpToPixels(context, 1)
            marginEnd = DesignSettings.dpToPixels(context, 10)
        })

        // Zero width with weight 1 gives the message whatever the icon and action leave, so long
        // text wraps instead of pushing the action out.
        addView(message, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        // The action needs both a label and a callback; with only one, no action view is added.
        if (action != null && onAction != null) {
            val actionView = ThemedViews.createTappableText(context, action, onAction)
            addView(actionView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = DesignSettings.dpToPixels(context, 8)
            })
        }

        // At font scale 1.5 or more, Info and Success banners with no action label stop at four
        // lines with an ellipsis. The check looks at the label only, not the callback.
        if (context.resources.configuration.fontScale >= 1.5f) {
            if ((tone == Tone.Info || tone == Tone.Success) && action == null) {
                message.maxLines = 4
                message.ellipsize = TextUtils.TruncateAt.END
            }
        }

        // Only Danger, Success and Warning banners are announced when they appear or change.
        val isAnnouncement = tone == Tone.Danger || tone == Tone.Success || tone == Tone.Warning
        accessibilityLiveRegion = if (isAnnouncement) ACCESSIBILITY_LIVE_REGION_POLITE else ACCESSIBILITY_LIVE_REGION_NONE
        isFocusable = true
        // Spoken text gets a tone word first, so a Danger banner saying "Sync failed" reads
        // "Problem. Sync failed". Other tones read the text as is.
        contentDescription = when (tone) {
            Tone.Warning -> "Notice. $text"
            Tone.Danger -> "Problem. $text"
            Tone.Success -> "Done. $text"
            else -> text.toString()
        }

        Animations.animateIn(this, 0L)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cornerPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, context.resources.displayMetrics)
        Path().addRoundRect(0f, 0f, width.toFloat(), height.toFloat(), cornerPx, cornerPx, Path.Direction.CW)
    }
}
