package app.calls

import android.content.Context
import app.checks.CheckEnvironment
import app.dispatch.AppServices
import app.health.HealthRow
import app.health2.HealthCheckFragment

/**
 * Hands results back to a page on the main thread. Kind 16: the health check's [rows], and the
 * environment they were read on, go to the check page, which redraws.
 */
class UiUpdate(
    private val page: Any?,
    private val services: AppServices,
    private val rows: List<HealthRow>,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            16 -> {
                val fragment = page as HealthCheckFragment
                fragment.environment = CheckEnvironment(services.context as Context)
                fragment.results = rows
                fragment.refresh()
            }
        }
    }
}
