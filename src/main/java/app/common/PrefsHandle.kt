package app.common

/** A settings store handed around as [value] (kind 9: the learning settings read through app.prefs.Prefs). */
class PrefsHandle(val kind: Int, val value: Any?)
