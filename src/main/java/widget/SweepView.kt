package widget

import android.content.Context
import android.view.View

/** A view whose sweep ViewAnimationListener kind 1 drives, 0 to 1. */
class SweepView(context: Context) : View(context) {
    var sweep = 0f
}
