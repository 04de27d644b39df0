package app.health2

import app.calls.DispatchRunnable
import app.ui.SetupGuidePage

/**
 * The health page's two actions: kind 0 opens the reliability steps for this phone, kind 1 runs
 * the checks again (the page shows "Checking…" until the new results arrive).
 */
class FailureKind(private val page: HealthCheckFragment, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> page.host.navigateTo(SetupGuidePage(SetupGuidePage.KIND_HEALTH))
            else -> {
                page.results = null
                page.refresh()
                Thread(DispatchRunnable(page.context.applicationContext, 27, page), "oqc-health").start()
            }
        }
    }
}
