package app.ui3

import android.view.View

/** Takes a click and does nothing, so taps on a sheet do not reach the scrim behind it. */
class ConsumeClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
