package app.companies

import app.company.CompanySelection
import app.company.AskMode

class ReplaceFilter(
    private val filter: AskMode,
    private val kind: Int
) : Function1<CompanySelection, CompanySelection> {

    /**
     * Both kinds store the same captured value as askMode, so kind has no effect here.
     */
    override fun invoke(value: CompanySelection): CompanySelection =
        when (kind) {
            0 -> value.copy(askMode = filter)
            else -> value.copy(askMode = filter)
        }
}
