package app.companies

import app.calls.StateTransform
import app.company.CompanySelection

/** 0: My day covers only company [value]; 1 and 2 move the rule at [value] up or down. */
class IndexAction(private val page: CompanyPage, private val value: Int, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> page.onCompaniesChanged { it.copy(dayIds = listOf(value)) }
            1 -> page.onCompaniesChanged { StateTransform(value, 14)(it) as CompanySelection }
            else -> page.onCompaniesChanged { StateTransform(value, 13)(it) as CompanySelection }
        }
    }
}
