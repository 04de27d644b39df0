/*
 * Creates decorative ImageViews that show a tinted copy of a drawable at a given square size and
 * are hidden from accessibility services; create, tinted and icon all forward to createIcon.
 */
package app.util

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.media.UiHelpers

object IconViewFactory {
    @JvmStatic fun createIcon(ctx: Context, drawableRes: Int, tint: Int, sizeDp: Int): ImageView {
        return ImageView(ctx).apply {
            // mutate keeps the tint on this view's drawable instead of on the shared resource
            // state.
            setImageDrawable(ctx.getDrawable(drawableRes)?.mutate()?.apply { setTint(tint) })
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Width and height both come from sizeDp passed through UiHelpers.applyDimension and
            // truncated to Int.
            layoutParams = LinearLayout.LayoutParams(
                UiHelpers.applyDimension(ctx, 1, sizeDp.toFloat()).toInt(),
                UiHelpers.applyDimension(ctx, 1, sizeDp.toFloat()).toInt()
            )
            // Screen readers skip this view, so the icon carries no label of its own.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    @JvmStatic fun create(ctx: Context, drawableRes: Int, tint: Int, sizeDp: Int): ImageView = createIcon(ctx, drawableRes, tint, sizeDp)
    @JvmStatic fun tinted(ctx: Context, drawableRes: Int, tint: Int, sizeDp: Int): ImageView = createIcon(ctx, drawableRes, tint, sizeDp)
    @JvmStatic fun icon(ctx: Context, drawableRes: Int, tint: Int, sizeDp: Int): ImageView = createIcon(ctx, drawableRes, tint, sizeDp)
}
