package app.ui

import app.form.SettingsData

/** A navigation-settings change; kind 1 puts [section]'s record type in the searched types when [checked], else takes it out. */
class SectionToggle(val checked: Boolean, val section: SettingSection, val kind: Int) : (Any?) -> Any? {
    override fun invoke(settings: Any?): Any? {
        val s = settings as SettingsData
        val models = if (checked) (s.search.models - section.model) + section.model else s.search.models - section.model
        return s.copy(search = s.search.copy(models = models))
    }
}
