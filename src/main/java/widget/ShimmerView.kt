package widget

import android.content.Context
import android.view.View

/** A shimmer whose [phase] ViewAnimationListener kind 2 drives; it redraws only while [frame] is null. */
class ShimmerView(context: Context) : View(context) {
    var phase = 0f
    var frame: Any? = null
}
