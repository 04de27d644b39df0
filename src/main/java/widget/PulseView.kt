package widget

import android.content.Context
import android.view.View

/** A view whose pulse ViewAnimationListener kind 3 drives, 0 to 1. */
class PulseView(context: Context) : View(context) {
    var pulse = 0f
}
