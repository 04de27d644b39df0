package app.action

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.Tone
import app.ui3.ToneChipView
import app.util.DesignSettings
import app.util.Outcome

/** The views and contact actions of the record actions: texts, chips, layout params, dial, WhatsApp. */
object ContactViews {

    @JvmStatic
    fun dpToPx(ctx: Context, dp: Int): Int = DesignSettings.dpToPixels(ctx, dp)

    /**
     * Linear layout params [topDp] below the previous view. [mask] is the default-argument mask of
     * the compiled call form: bit 2 drops [width] (full width), bit 3 drops [height] (wrap content).
     */
    @JvmStatic
    fun createLayoutParamsDefaults(width: Int, height: Int, mask: Int, ctx: Context?, topDp: Int): LinearLayout.LayoutParams {
        val lp = LinearLayout.LayoutParams(
            if (mask and 4 != 0) ViewGroup.LayoutParams.MATCH_PARENT else width,
            if (mask and 8 != 0) ViewGroup.LayoutParams.WRAP_CONTENT else height,
        )
        if (ctx != null) lp.topMargin = dpToPx(ctx, topDp)
        return lp
    }

    /** A text in [style]; [muted] uses the secondary text colour. */
    @JvmStatic
    fun createText(ctx: Context, text: CharSequence, style: TextStyle2, muted: Boolean): TextView {
        val colors = DesignSettings.getThemeColorsFor(ctx)
        return TextStyles.createStyledText(ctx, text, style, if (muted) colors.textSecondary else colors.textPrimary)
    }

    /** A tappable chip in [tone]; [description] is read out by accessibility services. */
    @JvmStatic
    fun createChip(ctx: Context, label: CharSequence, tone: Tone, description: String, mask: Int, onClick: () -> Unit): View =
        ToneChipView(ctx, tone, label, mask and 1 != 0).apply {
            contentDescription = description
            isClickable = true
            setOnClickListener { onClick() }
        }

    /** Opens the dialler with [number]; a TextValue tells why it could not. */
    @JvmStatic
    fun dialNumber(ctx: Context, number: String): Outcome = try {
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        EmptyResult.INSTANCE
    } catch (e: ActivityNotFoundException) {
        TextValue("No phone app on this device can dial.")
    }

    /** Opens WhatsApp's chat with [phone], [text] typed in; the user presses send. */
    @JvmStatic
    fun openWhatsApp(mask: Int, ctx: Context, phone: String, text: String): Outcome {
        val digits = phone.filter { it.isDigit() }
        if (digits.isEmpty()) return FailureKind("There is no phone number to open in WhatsApp.")
        return try {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + digits + "?text=" + Uri.encode(text)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            IntentResult
        } catch (e: ActivityNotFoundException) {
            FailureKind("WhatsApp is not installed.")
        }
    }

    /** Sends [body] to [target] through WhatsApp; a TextValue tells why it could not. */
    @JvmStatic
    fun sendText(mask: Int, ctx: Context, target: String, body: String): Outcome =
        when (val opened = openWhatsApp(mask, ctx, target, body)) {
            is FailureKind -> TextValue(opened.message)
            else -> EmptyResult.INSTANCE
        }
}

// The Kotlin call forms the screens of this package use.

/** [width] x [height] params with [marginBottom] dp below; the margin needs [context]. */
fun createLayoutParamsDefaults(
    width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    context: Context? = null,
    marginBottom: Int = 0,
): LinearLayout.LayoutParams = LinearLayout.LayoutParams(width, height).apply {
    if (context != null) bottomMargin = ContactViews.dpToPx(context, marginBottom)
}

fun dpToPx(ctx: Context, dp: Int): Int = ContactViews.dpToPx(ctx, dp)

/** A horizontal row, its children centred vertically. */
fun createRow(ctx: Context): LinearLayout =
    LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }

/** A text in [style]; [strongSemantics] marks it as a heading for screen readers. */
fun createText(ctx: Context, text: CharSequence, style: TextStyle2, muted: Boolean = false, strongSemantics: Boolean = false): TextView =
    ContactViews.createText(ctx, text, style, muted).apply { if (strongSemantics) isAccessibilityHeading = true }

fun createChip(ctx: Context, label: CharSequence, tone: Tone, description: String, onClick: () -> Unit): View =
    ContactViews.createChip(ctx, label, tone, description, 0, onClick)
