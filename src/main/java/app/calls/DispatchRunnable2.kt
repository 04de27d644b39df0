package app.calls

import android.os.Handler
import app.capture.model.OdooErrors
import app.ui.DetailPage
import app.ui.HostActions
import app.ui3.CompanyFilterView

/**
 * Work posted for later on a view or a thread; [kind] picks what [target] is and what runs:
 * 17 runs the home screen's host action (HostActions), 18 redraws a detail page, 23 reads the
 * company filter's new summary out to screen readers once its popup is gone; 19 runs the speed
 * check of a CallLookupScreen (on its own thread). Other kinds posted by their callers (11, 20)
 * have no body here yet and do nothing.
 */
class DispatchRunnable2(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            17 -> (target as HostActions).invoke()
            18 -> (target as DetailPage).refresh()
            23 -> (target as CompanyFilterView).let { it.announceForAccessibility(it.contentDescription) }
            19 -> {
                val c = target as CallLookupScreen
                val outcome = runCatching { SpeedCheck.run() }
                // Back on the main thread (the speed check page's Handler) the run ends and the
                // page shows the result, or the failure as its footnote.
                (c.host2 as Handler).post {
                    c.arg = false
                    outcome.onSuccess { c.result = it }.onFailure { c.errorMessage = OdooErrors.describeText(it) }
                    c.refresh()
                }
            }
        }
    }
}
