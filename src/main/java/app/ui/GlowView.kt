package app.ui

import android.content.Context
import android.view.View

/** A view whose glow ViewAnimationListener kind 0 drives through [progress], 0 to 1. */
class GlowView(context: Context) : View(context) {
    var progress = 0f
}
