package app.companies

import app.company.AccountSession
import app.company.CompanyInfo

/**
 * A company chip of the company page: kind 5 fixes shortcut [second] to company [third] (on page
 * [first]); kind 6 makes company [second] the default of session [first], then re-renders page [third].
 */
class CompanyChoice(private val first: Any?, private val second: Any?, private val third: Any?, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            5 -> {
                val id = (third as CompanyInfo).id
                (first as CompanyPage).onCompaniesChanged { it.copy(bindings = it.bindings + (second as String to id)) }
            }
            else -> {
                val id = (second as CompanyInfo).id
                (first as AccountSession).updateSelection { it.copy(defaultId = id) }
                (third as CompanyPage).render()
            }
        }
    }
}
