package app.util

import android.view.View
import android.widget.LinearLayout
import app.ui3.HeaderBar

/** A header bar page as [ViewFactory.createDialogLayout] builds it: the bar ([scrollView]), its scrolling [content] and the [root] to show. */
class DialogLayout(val scrollView: HeaderBar) {
    val content: LinearLayout get() = scrollView.content
    val root: View get() = scrollView
}
