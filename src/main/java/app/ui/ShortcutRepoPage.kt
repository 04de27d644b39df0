package app.ui

import android.view.View
import android.widget.FrameLayout

/** The page of shortcut [pages]. */
class ShortcutRepoPage(val pages: List<*>) : Page() {
    override fun getTitle(): String = ""

    override fun build(host: Navigator): View = FrameLayout(host.getContext())
}
