package app.calls

import android.view.View
import android.widget.FrameLayout
import app.ui.Navigator
import app.ui.Page

/** A tool list page by [kind] (ValueMapper kinds 3, 12): the page class, with no content of its own. */
class ToolListPage(val kind: Int) : Page() {
    override fun getTitle(): String = ""

    override fun build(host: Navigator): View = FrameLayout(host.getContext())
}
