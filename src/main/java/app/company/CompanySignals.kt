package app.company

/**
 * The context a company is resolved from: the source app, its own number,
 * the e-mails and text seen, the contact's company and the shortcut id.
 */
data class CompanySignals(
    val sourcePackage: String,
    val sourceLabel: String,
    val ownNumber: String?,
    val emailAddresses: List<String>,
    val text: String,
    val contactCompanyId: Int,
    val shortcutId: String?,
)
