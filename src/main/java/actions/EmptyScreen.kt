package actions

import android.view.View
import android.widget.FrameLayout
import app.ui.Navigator
import app.ui.Page

/** The page opened when there is nothing to show: no title and no content. */
class EmptyScreen : Page() {
    override fun getTitle(): String = ""

    override fun build(host: Navigator): View = FrameLayout(host.getContext())
}
