package app.ui

import app.form.AppSettings

/** The default values saved for new records of [model], one line a field. */
class DefaultValuesPage(var model: String) : DetailPage() {

    override fun getTitle(): String = "Default values"

    override fun refresh() {
        body.removeAllViews()
        val kit = WidgetKit(context)
        kit.addHeader(body, model)
        val defaults = AppSettings.settings.defaultsFor(model)
        if (defaults.isEmpty()) body.addView(kit.createText("No default values for this record type.", 14f, kit.theme.textSecondary, false))
        for ((field, value) in defaults) body.addView(kit.createText("$field: $value", 14f, kit.theme.textPrimary, false))
    }
}
