package app.companies

import app.company.CompanyInfo
import app.company.CompanyProfile

/** A company's switch: kind 0 in the search companies, else in the My day companies. */
class CompanyToggle(
    private val page: CompanyPage,
    private val profile: CompanyProfile,
    private val company: CompanyInfo,
    private val kind: Int,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        page.onCompaniesChanged(FilterMapper(profile, on, company, kind))
    }
}
