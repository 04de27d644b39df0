/*
 * Applies one edited value to a company page by kind. Kinds 1 and 2 set draft text directly; the
 * others update the selection through onCompaniesChanged. value must be a Boolean for kinds 0, 3
 * and above, or a String for 1 and 2, or the cast throws.
 */
package app.companies

import app.calls.SettingsUpdater
import app.company.CompanySelection

class FlagSetter(
    private val state: CompanyPage,
    private val kind: Int
) : Function1<Any?, Unit> {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> state.onCompaniesChanged { current -> current.copy(searchAcross = value as Boolean) }
            1 -> state.newRulePattern = value as String
            2 -> state.testText = value as String
            3 -> state.onCompaniesChanged { current -> current.copy(useContactCompany = value as Boolean) }
            else -> state.onCompaniesChanged { current -> SettingsUpdater(29, value as Boolean)(current) as CompanySelection }
        }
    }
}
