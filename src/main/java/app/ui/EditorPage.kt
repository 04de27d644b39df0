package app.ui

import android.view.View
import android.widget.FrameLayout

/** An editor page for [record] by [kind] (ValueMapper kind 16): the page class, with no content of its own. */
class EditorPage(val record: Any?, val kind: Int) : Page() {
    override fun getTitle(): String = ""

    override fun build(host: Navigator): View = FrameLayout(host.getContext())
}
