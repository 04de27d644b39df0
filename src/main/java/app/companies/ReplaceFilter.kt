package app.companies

import app.company.CompanySelection
import app.company.UsageState

class ReplaceFilter(
    private val filter: UsageState,
    private val kind: Int
) : Function1<CompanySelection, CompanySelection> {

    /**
     * Both kinds store the same captured value as defaultId, so kind has no effect here.
     */
    override fun invoke(value: CompanySelection): CompanySelection =
        when (kind) {
            0 -> value.copy(defaultId = filter)
            else -> value.copy(defaultId = filter)
        }
}
