package chart

import android.content.Context
import android.view.View

/** A chart whose [reveal] ViewAnimationListener kind 4 drives, 0 to 1. */
class ChartView(context: Context) : View(context) {
    var reveal = 0f
}
