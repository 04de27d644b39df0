package app.calls

import app.ui.DetailPage
import app.ui.HostActions
import app.ui3.CompanyFilterView

/**
 * Work posted for later on a view or a thread; [kind] picks what [target] is and what runs:
 * 17 runs the home screen's host action (HostActions), 18 redraws a detail page, 23 reads the
 * company filter's new summary out to screen readers once its popup is gone. Other kinds posted
 * by their callers (11, 19, 20) have no body here yet and do nothing.
 */
class DispatchRunnable2(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            17 -> (target as HostActions).invoke()
            18 -> (target as DetailPage).refresh()
            23 -> (target as CompanyFilterView).let { it.announceForAccessibility(it.contentDescription) }
        }
    }
}
