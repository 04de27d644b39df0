package app.dispatch

import app.calls.PrefsMapper
import app.form.AppSettings

/** The navigation prefs: their [store], the [mapper] that reads them and the [settings] they belong to. */
internal class PrefsHolder(val store: Any, val mapper: PrefsMapper, val settings: AppSettings)
