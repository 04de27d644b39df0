package views

import android.view.View

/** A view kept in a list until it leaves its window. */
class TrackedView(val view: View)
