package app.actions

import android.widget.TextView
import app.companies.CompanyPage
import app.company.CompanyProfile
import app.company.CompanySelection
import app.company.CompanySignals
import app.company.CompanySupport

/**
 * The company page's "Which company?" test (kind 15): which company the rules pick for the page's
 * test text, written into [label].
 */
class MultiAction(
    private val page: CompanyPage,
    private val label: TextView,
    private val profile: CompanyProfile,
    private val selection: CompanySelection,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            15 -> {
                val text = page.testText
                // A loose pattern; it finds address-like text and does not validate it.
                val emails = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+").findAll(text).map { it.value }.toList()
                label.text = CompanySupport.describe(profile, selection, CompanySignals("", "WhatsApp", "", emails, text, 0, "")).summary
            }
        }
        return Unit
    }
}
