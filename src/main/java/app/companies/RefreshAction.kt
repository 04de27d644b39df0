/*
 * Runs a company page action chosen by kind. Kind 0 selects every company in the snapshot for
 * search and turns cross-company search on. Any other kind adds a new automatic rule built from
 * the page's draft fields.
 */
package app.companies

import app.company.AutoRule
import app.company.CompanyProfile
import app.company.CompanySupport

class RefreshAction(
    private val state: CompanyPage,
    private val snapshot: CompanyProfile,
    private val kind: Int
) : Function0<Unit> {

    override fun invoke() {
        when (kind) {
            0 -> state.onCompaniesChanged { current ->
                current.copy(searchIds = snapshot.companyIds(), searchAcross = true)
            }

            else -> {
                val now = System.currentTimeMillis()
                // The id is "r" plus the current time in base 36, so 36 ms gives "r10". The
                // pattern is trimmed before validation.
                val rule = AutoRule(
                    id = "r" + now.toString(36),
                    kind = state.newRuleKind,
                    match = state.newRulePattern.trim(),
                    companyId = state.newRuleCompanyId,
                    enabled = true
                )
                val error = CompanySupport.validateRule(rule, snapshot)
                // A rejected rule keeps the draft pattern, shows the error and re-renders without
                // touching the selection.
                if (error != null) {
                    state.newRuleError = error
                    state.render()
                    return
                }
                state.newRulePattern = ""
                state.newRuleError = ""
                state.onCompaniesChanged { current -> current.copy(rules = current.rules + rule) }
            }
        }
    }
}
