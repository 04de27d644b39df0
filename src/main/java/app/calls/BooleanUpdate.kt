package app.calls

/** A call-settings change to [value]; kind 6 sets whether callers are matched with the phone's contacts. */
class BooleanUpdate(val kind: Int, val value: Boolean) : (CallSettings) -> CallSettings {
    override fun invoke(settings: CallSettings): CallSettings = settings.copy(matchContacts = value)
}
