package app.company

/** What a company-list fetch gives: the profile, or null when no source named a company, and its report. */
data class CompanyFetch(val profile: CompanyProfile?, val diag: CompanyDiag)
