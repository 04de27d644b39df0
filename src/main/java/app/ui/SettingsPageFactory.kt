package app.ui

import app.action.DemoScreen
import app.companies.CompanyPage
import app.rules.RuleValidator

/**
 * Opens the page of one settings row (SettingsIndex): the input is the Navigator, the result
 * the Page, or null for a row with no page of its own here (its caller then opens the settings
 * search for it).
 */
class SettingsPageFactory(val kind: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        val host = input as Navigator
        return when (kind) {
            1 -> CompanyPage()
            2 -> SettingsSection(4)
            5 -> SafetyPage()
            6 -> HelpScreen(0)
            7 -> IntegrationsPage(1)
            11 -> HelpScreen(1)
            12 -> DemoScreen()
            13 -> RecentRecordsTab()
            14 -> AssistSettingsPage(RuleValidator.getInstance(host.context.applicationContext), 2)
            15 -> IntegrationsPage(0)
            16 -> PlanScreen()
            else -> null
        }
    }
}
