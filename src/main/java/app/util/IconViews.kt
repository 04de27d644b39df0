package app.util

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import app.media.UiHelpers
import app.util.IconResolver.hueByName
import app.util.IconResolver.iconResourceByName
import app.ui3.ThemedViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Rounded badge in the given colour with a white icon of about half its size in the centre.
fun createIconBadge(badgeSize: Int, ctx: Context, icon: String, colour: String): FrameLayout {
    val c = hueByName(colour)
    return FrameLayout(ctx).apply {
        background = ThemedViews.rounded(ctx, c.accent, 9)
       // Icon size is half the badge plus 2, so a badge of 24 gives 14. The layout params convert
       // that same number from dp.
       addView(
           IconViewFactory.createIcon(ctx, iconResourceByName(icon), Color.WHITE, badgeSize / 2 + 2),
            FrameLayout.LayoutParams(UiHelpers.dpToPx(ctx, TypedValue.COMPLEX_UNIT_DIP, (badgeSize / 2 + 2).toFloat()).toInt(),
                UiHelpers.dpToPx(ctx, TypedValue.COMPLEX_UNIT_DIP, (badgeSize / 2 + 2).toFloat()).toInt(),
                Gravity.CENTER))
    }
}

// Runs [task] on the main dispatcher within this scope.
fun CoroutineScope.launchInScope(task: () -> Unit) {
    // Always switches to the main dispatcher, whatever the scope's own dispatcher is. The Job is
    // not returned to the caller.
    launch(Dispatchers.Main) { task() }
}

/** The icon badge and scope launcher under the names some screens call. */
object IconViews {
    @JvmStatic fun createIconBadge(context: Context, iconKey: String, colour: String, sizeDp: Int): FrameLayout =
        app.util.createIconBadge(sizeDp, context, iconKey, colour)
    @JvmStatic fun launchInScope(scope: CoroutineScope, task: () -> Unit) = scope.launchInScope(task)
}
