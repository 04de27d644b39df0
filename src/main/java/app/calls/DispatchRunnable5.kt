package app.calls

import app.company.CompanyProfile as CompanyList
import app.health2.HealthCheckFragment
import app.capture.model.OdooErrors

/**
 * DispatchRunnable4's kind 28 (the health page's company read, posted by AssistResultHandler 0,
 * whose type CompanyRefresher.refresh takes), moved here unchanged. The kinds no caller posts
 * (1, 4-6, 14-17, 24) stand in DispatchRunnable6 with the two constructors that build 6 and 14.
 */
class DispatchRunnable5(
    val receiver: Any?,
    val kind: Int,
    val payload: Any?
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            28 -> {
                val (fragment, result) = receiver as HealthCheckFragment to payload as Result<CompanyList>
                val status = fragment.status()
                status.show(result.fold(
                    onSuccess = { companies ->
                        "Companies: " + companies.companies.size + " found."
                    },
                    onFailure = {
                        "Could not read the companies. " + OdooErrors.describe(it).message
                    },
                ))
                // The job is cleared first, so a refresh requested while it ran can start a new
                // one.
                fragment.companyJob = null
                if (fragment.refreshPending) fragment.refresh()
            }
            else -> throw IllegalArgumentException("DispatchRunnable5 kind $kind")
        }
    }
}
