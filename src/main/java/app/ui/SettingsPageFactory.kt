package app.ui

import app.action.CallActionScreen
import app.action.DemoScreen
import app.companies.CompanyPage
import app.rules.RuleValidator
import com.synoria.capture.assist.AssistSetupScreen
import overlay.PanelScreen

/**
 * Opens the page of one settings row (SettingsIndex): the input is the Navigator, the result
 * the Page, or null for a row with no page of its own here (its caller then opens the settings
 * search for it).
 */
class SettingsPageFactory(val kind: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        val host = input as Navigator
        return when (kind) {
            0 -> TabScreen(0)
            1 -> CompanyPage()
            2 -> SettingsSection(4)
            3 -> AttachmentLimitsPage()
            4 -> SearchSettingsPage()
            5 -> SafetyPage()
            6 -> HelpScreen(0)
            7 -> IntegrationsPage(1)
            8 -> AiSettingsPage()
            9 -> ExportPage()
            10 -> BackupPage()
            11 -> HelpScreen(1)
            12 -> DemoScreen()
            13 -> RecentRecordsTab()
            14 -> AssistSettingsPage(RuleValidator.getInstance(host.context.applicationContext), 2)
            15 -> IntegrationsPage(0)
            16 -> PlanScreen()
            else -> null
        }
    }

    companion object {
        /**
         * The page of settings row [id]: its SettingsIndex entry, else the page that holds the
         * rows SettingsCatalog2 keeps no index entry for (account, theme, phone checks ...).
         */
        @JvmStatic
        fun pageFor(id: String, host: Navigator): Page? {
            val opener = (SettingsIndex.index as Map<*, *>)[id] as? (Any?) -> Any?
            return opener?.invoke(host) as? Page ?: when (id) {
                "account" -> OdooAccountPage()
                "assistant" -> AssistSetupScreen()
                "bubble", "capture_method" -> CaptureSettingsPage()
                "save_options" -> SettingsSection(4)
                "calls" -> CallActionScreen(0)
                "calendar_access", "calendar_check" -> CalendarCheckScreen()
                "notifications" -> SettingsSection(2)
                "tasks_setup" -> GoogleTasksSetupScreen()
                "phone_checks", "phone_test" -> SettingsSection(3)
                "smart_help" -> PanelScreen(1)
                "context_panel" -> PanelScreen(0)
                "insights" -> ScreenPage(2)
                "appearance", "density", "text_size" -> SettingsSection(1)
                "sound" -> SettingsSection(6)
                "reset" -> SafetyPage()
                "action_menu" -> SetupGuidePage(SetupGuidePage.KIND_SELECTION)
                else -> null
            }
        }
    }
}
