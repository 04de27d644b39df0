package app.ui

import android.view.View
import android.widget.FrameLayout

/** The welcome page (ValueMapper kind 1, no open session): the page class, with no content of its own. */
class WelcomePage : Page() {
    override fun getTitle(): String = ""

    override fun build(host: Navigator): View = FrameLayout(host.getContext())
}
