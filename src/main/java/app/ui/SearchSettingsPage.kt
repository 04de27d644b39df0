package app.ui

import app.form.AppSettings
import app.form.SettingsData
import app.menu.ModelSearch

/**
 * The "search" settings row's page (SettingsPageFactory kind 4): the kinds of record Find Records
 * searches, whether a single match opens at once, and how many recent records are kept.
 */
class SearchSettingsPage : DetailPage() {

    override fun getTitle(): String = "Find Records"

    override fun refresh() {
        body.removeAllViews()
        val kit = WidgetKit(context)
        val search = AppSettings.settings.search
        kit.addHeader(body, "Models searched")
        for ((model, spec) in ModelSearch.modelSpecs) {
            body.addView(kit.createSwitchPreference(spec.id, "", model in search.models) { on ->
                save { s -> s.copy(search = s.search.copy(models = if (on) s.search.models + model else s.search.models - model)) }
            })
        }
        kit.addHeader(body, "Results")
        body.addView(kit.createSwitchPreference("Open a single match", "When only one record is found, it opens at once", search.autoOpenSingle) { on ->
            save { s -> s.copy(search = s.search.copy(autoOpenSingle = on)) }
        })
        body.addView(kit.createStepper("Recent records kept", search.recentsMax, 5, 30, 5, "") { n ->
            save { s -> s.copy(search = s.search.copy(recentsMax = n)) }
        })
    }

    /**
     * Stores [change] as the navigation settings' change; true when it was stored. A refused change
     * shows its first problem, a stored one [message] when given.
     */
    fun update(message: String?, change: (Any?) -> Any?): Boolean {
        val (saved, problems) = AppSettings.updateSettings(change)
        if (!saved) host.setTitle(problems.first()) else if (message != null) host.setTitle(message)
        return saved
    }

    /** Stores [change]; a refused change shows its first problem and the page shows the stored values again. */
    private fun save(change: (SettingsData) -> SettingsData) {
        val (saved, problems) = AppSettings.updateSettings { change(it as SettingsData) }
        if (!saved) { host.setTitle(problems.first()); refresh() }
    }
}
