package app.ui

import android.view.View
import android.widget.FrameLayout

/** The about page (ValueMapper kind 13): the page class, with no content of its own. */
class AboutPage : Page() {
    override fun getTitle(): String = ""

    override fun build(host: Navigator): View = FrameLayout(host.getContext())
}
