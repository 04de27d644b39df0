package app.screens

import android.view.View

/** A section whose [body] folds open and shut: [applyOpened] shows or hides it and keeps [opened]. */
class ExpandableSection(val body: View) {
    var opened = false

    fun applyOpened(open: Boolean) {
        opened = open
        body.visibility = if (open) View.VISIBLE else View.GONE
    }
}
