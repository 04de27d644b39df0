package app.companies

/**
 * The company page's buttons: 0 search the active company only, 1 My day covers every company,
 * 2 and 3 read the companies from Odoo again.
 */
class PageAction(private val page: CompanyPage, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> page.onCompaniesChanged { it.copy(searchAcross = false) }
            1 -> page.onCompaniesChanged { it.copy(dayIds = null) }
            else -> page.refresh()
        }
    }
}
