package app.ui

import android.view.View
import android.widget.FrameLayout

/** The overview page (ValueMapper kind 0): the page class, with no content of its own. */
class OverviewPage(val kind: Int) : Page() {
    override fun getTitle(): String = ""

    override fun build(host: Navigator): View = FrameLayout(host.getContext())
}
