package app.calls

import app.form.SettingsData

/** A settings change to [value]; kind 11 sets how many recent records are kept. */
class IntUpdate(val value: Int, val kind: Int) : (Any?) -> Any? {
    override fun invoke(settings: Any?): Any? {
        val s = settings as SettingsData
        return s.copy(search = s.search.copy(recentsMax = value))
    }
}
