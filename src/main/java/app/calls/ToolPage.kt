package app.calls

import android.view.View
import android.widget.FrameLayout
import app.ui.Navigator
import app.ui.Page

/** A tool page by [kind] (ValueMapper kinds 2, 4, 8-10): the page class, with no content of its own. */
class ToolPage(val kind: Int) : Page() {
    override fun getTitle(): String = ""

    override fun build(host: Navigator): View = FrameLayout(host.getContext())
}
