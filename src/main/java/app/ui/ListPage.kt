package app.ui

import android.view.View
import android.widget.FrameLayout

/** A list page by [kind] (ValueMapper kinds 6, 11): the page class, with no content of its own. */
class ListPage(val kind: Int) : Page() {
    override fun getTitle(): String = ""

    override fun build(host: Navigator): View = FrameLayout(host.getContext())
}
