package app.dispatch

import app.form.PrefStore

/** Where Google Tasks come from: the signed-in [accountEmail] and the Google prefs [store]. */
class GoogleTasksSource(val accountEmail: String, val store: PrefStore)
