package app.ui

import android.view.View

/** A click on a page's button: kind 2 is the task form's "Done" after a save, which leaves the page. */
class PageAction(private val page: Navigator?, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (kind == 2) page?.back()
    }
}
