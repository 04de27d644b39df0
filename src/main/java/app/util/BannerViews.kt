package app.util

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.calls.AssistUtils
import app.util.ViewFactory.dpToPx
import app.ui3.CircularProgress
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ToneLayout
import kotlin.jvm.internal.Ref

/** View builders for action buttons and progress banners. */
object BannerViews {

    /** Adds one action button; only a primary one while [first] still holds gets the primary style. */
    fun addItemView(first: Ref.BooleanRef, context: Context, parent: LinearLayout, text: String, primary: Boolean, action: () -> Unit) {
        // Only a primary request made while first still holds gets the primary style.
        val b = if (primary && first.element) ButtonFactory.primaryLabelButton(context, text, onClick = { action() })
        else ButtonFactory.secondaryLabelButton(context, text, onClick = { action() })
        // After the first primary button, first stays false, so later primary requests get the
        // secondary style. Secondary buttons leave it unchanged.
        first.element = first.element && !primary
        ViewFactory.setMargins(b, context, 8)
        parent.addView(b)
    }

    /** Progress row with a spinner and [msg], announced politely to accessibility services. */
    fun createBannerView(ctx: Context, msg: String): ToneLayout {
        val t = DesignSettings.getThemeColorsFor(ctx)
        return ToneLayout(ctx).apply {
            val row = AssistUtils.newGravityLayout(ctx, 0, 16)
            row.addView(CircularProgress(ctx, 24), LinearLayout.LayoutParams(dpToPx(ctx, 24), dpToPx(ctx, 24)).apply { setMarginEnd(dpToPx(ctx, 14)) })
            // Width 0 with weight 1 lets the text fill the space after the 24dp spinner and its
            // 14dp gap. Height -2 is WRAP_CONTENT.
            row.addView(TextStyles.createStyledText(ctx, msg, TextStyle2.Body, t.textPrimary), LinearLayout.LayoutParams(0, -2, 1f))
            addView(row)
            // A polite live region announces changes without interrupting current speech.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            contentDescription = msg
        }
    }
}
