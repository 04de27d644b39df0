package app.ui

import app.companies.CompanyPage
import app.company.AutoRule

/**
 * A company rule's on/off switch on the companies page ([kind] 6): the rule is stored with the
 * switch's new state and the page redraws (CompanyPage.onCompaniesChanged).
 */
class ToggleHandler(private val page: CompanyPage, private val kind: Int, private val rule: AutoRule) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        page.onCompaniesChanged { selection ->
            selection.copy(rules = selection.rules.map { if (it.id == rule.id) it.copy(enabled = checked) else it })
        }
    }
}
