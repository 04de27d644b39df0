package app.dispatch

import android.view.View
import android.widget.TextView

/**
 * A polite live region that screen readers read out: [setAnnouncement] puts the text in it, and
 * an empty text (ViewFactory2 15, posted after the announcement) clears it again.
 */
class Announcer(private val region: TextView) {
    init {
        region.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    fun setAnnouncement(text: String) {
        region.text = text
    }
}
