package app.ui

import app.calls.ToolListPage
import app.calls.ToolPage
import app.form.SettingsData
import app.home.HomePage
import app.media.SessionStore

/**
 * ValueMapper's page kinds 0-16, which nothing builds (17-29 are back in ValueMapper), moved here as
 * they were: their pages (OverviewPage, WelcomePage, ToolPage, ToolListPage, ListPage, AboutPage,
 * EditorPage, DetailPage(Int), SettingsPage(SettingsData, Int)) exist nowhere yet.
 */
internal class ValueMapper2(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> return OverviewPage(0)
            1 -> {
                val session = SessionStore.current
                // No session opens WelcomePage; so does a non-empty account whose options are null
                // or disabled.
                if (session != null) {
                    session.ensureLoaded()
                    val account = session.account
                    if (account != null && !account.isEmpty()) {
                        session.ensureLoaded()
                        val options = session.options
                        if (options == null || !options.enabled) {
                            return WelcomePage()
                        }
                    }
                    // Sessions with a null or empty account go to HomePage without checking
                    // options.
                    return HomePage()
                }
                return WelcomePage()
            }
            2 -> return ToolPage(4)
            3 -> return ToolListPage(1)
            4 -> return ToolPage(5)
            5 -> return SearchPage()
            6 -> return ListPage(0)
            7 -> return DetailPage(1)
            8 -> return ToolPage(1)
            9 -> return ToolPage(3)
            10 -> return ToolPage(2)
            11 -> return ListPage(1)
            12 -> return ToolListPage(3)
            13 -> return AboutPage()
            14 -> {
                val host = value as PageHost
                return SettingsPage(SettingsData.from(host.settings()), 2)
            }
            15 -> return DetailPage(0)
            16 -> return EditorPage(null, 7)
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
