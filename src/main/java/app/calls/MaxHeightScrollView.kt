/*
 * Caps this ScrollView's height at maxHeight. It does so by rewriting the parent's height spec
 * before the normal ScrollView measure runs.
 */
package app.calls

import android.content.Context
import android.view.View
import android.widget.ScrollView

class MaxHeightScrollView(ctx: Context, val maxHeight: Int) : ScrollView(ctx) {
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = View.MeasureSpec.getSize(heightMeasureSpec)
        var available: Int? = size
        if (View.MeasureSpec.getMode(heightMeasureSpec) == 0 || size <= 0) {
            available = null
        }
        // Int.MIN_VALUE is the AT_MOST mode, so content may be shorter than the cap. For example,
        // a parent offering 800 with maxHeight 500 gives at most 500, and an unspecified parent
        // also gives 500.
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(
                Math.min(
                    maxHeight,
                    available ?: maxHeight
                ), Int.MIN_VALUE)
        )
    }
}
