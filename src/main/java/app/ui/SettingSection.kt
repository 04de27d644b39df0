package app.ui

/** A section of the navigation settings: the record type ([model]) searched in. */
class SettingSection(val model: String)
