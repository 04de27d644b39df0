package app.ui

import app.capture.model.OdooModels

/**
 * The "Starting values" settings row (SettingsIndex "defaults", [kind] 0): one row per record
 * type, each opening that type's default values (SettingsGroupPage with the type as its group).
 */
internal class CommonPage(val kind: Int) : DetailPage() {

    override fun getTitle(): String = "Starting values"

    override fun refresh() {
        body.removeAllViews()
        val kit = WidgetKit(context)
        addSubhead("Fields filled for you, by record type")
        for (model in OdooModels.allModels()) {
            body.addView(kit.createPreference(model.label, "") { host.navigateTo(SettingsGroupPage(model.id, false)) })
        }
    }
}
