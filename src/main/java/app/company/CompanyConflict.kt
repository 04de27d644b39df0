package app.company

/**
 * A conflicting company pick. [pickCompanyId]/[pickCompanyName] label the
 * proposed company.
 */
data class CompanyConflict(
    val pick: CompanyPick,
    val pickCompanyId: Int,
    val pickCompanyName: String
)
