/*
 * Shows a settings page where the user picks which Odoo company new records go to, or leaves
 * Odoo's current company in charge. build draws a placeholder at once, then fetches the company
 * directory in the host's scope and draws again with either the list or the error message. Each
 * tap stores the choice in AppSettings, redraws, and hands the value to WidgetSaver. On success
 * the session is invalidated and notifications restart; on failure the previous choice is restored
 * and drawn again.
 */
package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.ActivityDraft
import app.form.AppSettings
import app.form.NamedValue
import app.util.SettingsPrefs
import com.synoria.capture.assist.TextHelpers
import kotlinx.coroutines.launch
import app.capture.model.SessionManager as App
import app.company.CompanyRefresher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CompanySection : Page() {
    private lateinit var kit: WidgetKit
    lateinit var saver: WidgetSaver
    private var defaultCompanyId: Int = 0
    /** null until the company list returns — distinct from "loaded but only one company". */
    private var companies: List<NamedValue>? = null
    private lateinit var body: LinearLayout

    override fun getTitle(): String = "Company"

    override fun build(host: Navigator): View {
        kit = WidgetKit(host.context)
        val ctx = host.context
        // The shared preferences are opened only on the first build; the ready flag makes later
        // builds reuse them.
        if (!SettingsPrefs.ready) {
            SettingsPrefs.prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            SettingsPrefs.ready = true
        }
        AppSettings.init(ctx)
        saver = WidgetSaver(host, kit)
        val root = kit.createSection("Company", { host.back() }, true)
        body = root.secondary as LinearLayout
        // This first render runs while companies is still null, so the loading note shows until
        // the fetch finishes.
        render(null)
        host.scope.launch {
            try {
                val directory = host.companyDirectory()
                defaultCompanyId = directory.defaultCompanyId
                companies = directory.companies
                render(null)
            } catch (e: Exception) {
                render(e.message ?: "Could not load companies.")
            }
        }
        return root.primary
    }

    /**
     * build must have set body and kit before this runs; each call clears body and rebuilds every
     * row from companies and the stored companyId.
     */
    fun render(error: String?) {
        body.removeAllViews()
        body.addView(
            kit.createFootnote(
                "New records are created in Odoo's current company unless you choose another one here. After saving, the app checks the record really landed in that company.",
                kit.colors.muted,
            ),
        )
        val chosen = AppSettings.settings.companyId
        val all = companies
        if (all == null) {
            body.addView(
                kit.createFootnote(error ?: "Reading your companies from Odoo…", if (error != null) kit.colors.error else kit.colors.muted),
            )
            if (chosen != null) body.addView(kit.createLinkRow("Use Odoo's company") { save(null) })
            return
        }
        // available is true when nothing is chosen or the chosen id is still in the list. For
        // example, choice 7 with list ids 3 and 5 gives false, so the warning chip appears and the
        // Odoo row is marked instead.
        val available = chosen == null || all.any { it.order == chosen }
        if (!available) {
            body.addView(
                kit.createChip(
                    "The company chosen earlier (#$chosen) is not available to your Odoo user any more. Odoo's current company is used.",
                    true,
                ),
                kit.createLayoutParams(top = 6),
            )
        }
        fun add(id: Int?, name: String, note: String) {
            // The Odoo row (id null) is marked when nothing is chosen or the choice is gone. A
            // company row is marked only when its id equals an available choice.
            val mark = if (if (id == null) chosen == null || !available else chosen != null && chosen == id) "● " else "○ "
            body.addView(
                kit.createPreference(TextHelpers.concatTwoPlain(mark, name), note) { save(id) },
            )
        }
        // The note names the default company, or is empty when defaultCompanyId is not in the
        // list.
        add(null, "Odoo's current company", all.firstOrNull { it.order == defaultCompanyId }?.title ?: "")
        for (co in all) add(co.order, co.title, if (co.order == defaultCompanyId) "your default company" else "")
        body.addView(saver.view as TextView, kit.createLayoutParams())
    }

    private fun save(id: Int?) {
        val previous = AppSettings.settings.companyId
        // The choice is stored and drawn before saving so the mark moves at once; previous is kept
        // so afterFailure can put it back.
        AppSettings.updateSettings(ActivityDraft(21, id))
        render(null)
        // A null id passes a null applyValue for the navigation.company key.
        saver.save(
            applyKey = "navigation.company",
            applyValue = id?.toString(),
            afterSuccess = {
                App.invalidateSession()
                NotificationGate.restart()
                null
            },
            afterFailure = { AppSettings.updateSettings(ActivityDraft(21, previous)); render(null) },
        )
    }
}

/** The user's companies (display order) and default company, as CompanySection lists them. */
internal class CompanyDirectory(val defaultCompanyId: Int, val companies: List<NamedValue>)

/** Fetches the company list from Odoo off the main thread; a failure throws with its reason. */
internal suspend fun Navigator.companyDirectory(): CompanyDirectory = withContext(Dispatchers.IO) {
    /**
     * getOrThrow rethrows the fetch failure, and build's catch shows its message on the page.
     */
    val profile = CompanyRefresher.fetchCompanies().getOrThrow()
    CompanyDirectory(profile.defaultCompanyId, profile.sortedCompanies().map { NamedValue(it.id, it.name) })
}
