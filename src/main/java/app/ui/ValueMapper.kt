/*
 * Maps one input to a result chosen by kind. Most kinds ignore the input and build a new page.
 * Kind 1 picks a start page from the current session. The rest turn choice, candidate, store or
 * capture items into labels or copies, or tidy a text token. Kind 17 writes a preference and
 * returns Unit.
 */
package app.ui

import app.calls.ToolListPage
import app.calls.ToolPage
import app.capture.CaptureItem
import app.capture.model.ChoiceItem
import app.util.NameKeys as FieldNames
import app.form.SettingsData
import app.home.HomePage
import app.session.SessionStore
import app.store.StoreItem
import app.text2.StringUtils
import app.text2.StringUtils2
import app.util.DesignSettings

/** Maps a value to a page, a label or a cleaned string; [kind] selects the mapping. */
internal class ValueMapper(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> return OverviewPage(0)
            1 -> {
                // With no session the result is WelcomePage. With a session it is HomePage, unless
                // the account is non-empty and the options are null or disabled, in which case it
                // is WelcomePage.
                val session = SessionStore.current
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
                    return HomePage()
                }
                return WelcomePage()
            }
            2 -> return ToolPage(4)
            3 -> return ToolListPage(1)
            4 -> return ToolPage(5)
            5 -> return SearchPage()
            6 -> return ListPage(0)
            7 -> return CommonPage(1)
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
            15 -> return CommonPage(0)
            16 -> return EditorPage(null, 7)
            17 -> {
                // Choice 0 opens records in the app, any other in Odoo.
                val inApp = (value as Int) == 0
                // The safe call skips the write when prefs is null, and Unit is returned either
                // way.
                DesignSettings.prefs?.putString("open_records", if (inApp) "app" else "odoo")
                return Unit
            }
            18 -> return (value as ChoiceItem).label
            19 -> return false
            // lowercase() uses the invariant locale, so the result does not depend on the device
            // language.
            20 -> return FieldNames.normalize(value as String).lowercase()
            21 -> {
                val candidate = value as Candidate
                // Null fields print as "null" in the template, giving for example "null detail
                // (source)".
                return "${candidate.name} ${candidate.detail} (${candidate.source})"
            }
            22 -> return (value as Candidate).name
            23 -> {
                val part = value as String
                if (part.equals("me", ignoreCase = true)) {
                    return "Me"
                }
                if (StringUtils.startsWith(part, "#", false)) {
                    // "#123" becomes "Record 123"; anything else after '#' is kept as is.
                    val digits = StringUtils2.dropFirst(1, part)
                    // Every remaining character must pass Character.isDigit, which also accepts
                    // non-ASCII digits, or else the part is returned with its '#'. An empty
                    // remainder skips the loop and reaches the Record branch.
                    for (i in 0 until digits.length) {
                        if (!Character.isDigit(digits[i])) {
                            return part
                        }
                    }
                    return "Record " + StringUtils2.dropFirst(1, part)
                }
                return part
            }
            24 -> return "suggested"
            // Returns a copy with edited set to true rather than changing the passed item.
            25 -> return (value as CaptureItem).copy(edited = true)
            26 -> return Unit
            27 -> return false
            28 -> return (value as StoreItem).name
            else -> return (value as StoreItem).summary
        }
    }
}
