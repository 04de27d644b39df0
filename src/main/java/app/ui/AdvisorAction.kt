package app.ui

import app.capture.model.DupeMatch
import app.companies.CompanyPicker

/** The company advice's button; kind 15 switches the capture to the company of [match]. */
class AdvisorAction(val advisor: CompanyPicker, val kind: Int, val match: DupeMatch) : () -> Any? {
    override fun invoke(): Any? {
        advisor.applyCompany(match.companyId, false, "Company chosen: ${match.companyName}.")
        return Unit
    }
}
