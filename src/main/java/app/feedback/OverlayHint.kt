/*
 * Shows a short pill over other apps, near the bottom centre of the screen, holding an animated
 * checkmark and white text. It runs only with the overlay permission. It builds the views with a
 * themed context and adds them straight to the WindowManager. It then posts a TaskRunnable on the
 * main looper 1400 ms later, with the same window manager and root view. runCatching swallows any
 * exception along the way, so a failed hint never reaches the caller.
 */
package app.feedback

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import app.calls.TaskRunnable
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.DimensionUtils

object OverlayHint {
	val mainHandler = Handler(Looper.getMainLooper())

	fun showOverlayHint(
		context: ContextThemeWrapper,
		text: String
	) {
		runCatching {
			// runCatching is inline, so this return leaves showOverlayHint and nothing is shown.
			if (!Settings.canDrawOverlays(context)) return

			val themed = DimensionUtils.wrapWithTheme(context)
			val colors = DimensionUtils.getThemeColorsFor(themed)
			val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
			val root = LinearLayout(themed).apply {
				orientation = LinearLayout.HORIZONTAL
				gravity = Gravity.CENTER_VERTICAL
				background = ThemedViews.createDefaultRoundedDrawable(
					themed, if (colors.isDark) 0xFF3A3A3C.toInt() else 0xFF2C2C2E.toInt(), 999, 0, 24
				)
				elevation = DimensionUtils.dpToPixelsFloat(themed, 4f)
				setPaddingRelative(
					DimensionUtils.dpToPixels(themed, 12), DimensionUtils.dpToPixels(themed, 10),
					DimensionUtils.dpToPixels(themed, 18), DimensionUtils.dpToPixels(themed, 10)
				)
			}
			val checkmark = CheckmarkView(themed, 24)
			root.addView(checkmark, LinearLayout.LayoutParams(DimensionUtils.dpToPixels(themed, 24), DimensionUtils.dpToPixels(themed, 24)).apply { marginEnd = DimensionUtils.dpToPixels(themed, 10) })
			val textView = TextStyles.createStyledText(themed, text, TextStyle2.SubheadStrong, Color.WHITE)
			root.addView(textView)
			// The whole pill is announced by its text, and the polite live region lets
			// accessibility services read it once it appears.
			root.contentDescription = text
			root.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

			// The window takes no focus and no touches, so taps reach whatever lies beneath it.
			val layoutParams = WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT
			).apply {
				gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
				// With BOTTOM gravity, y lifts the pill 96 dp above the bottom edge.
				y = DimensionUtils.dpToPixels(themed, 96)
			}
			// Attaching root also attaches the CheckmarkView, whose onAttachedToWindow starts its
			// own animation.
			wm.addView(root, layoutParams)

			if (!DimensionUtils.isReduceMotion(themed)) {
				root.alpha = 0f
				// The pill starts 12 dp lower and transparent, then rises into place over 160 ms.
				root.translationY = DimensionUtils.dpToPixelsFloat(themed, 12)
				root.animate().alpha(1f).translationY(0f).setDuration(160).start()
			}

			mainHandler.postDelayed(TaskRunnable(themed, wm, root), 1400)
		}
	}
}
