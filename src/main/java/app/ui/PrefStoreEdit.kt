package app.ui

import outbox.PrefStore

/** Runs [action] on the store, as My day's toggles save their switch; each put is written at once. */
fun PrefStore.edit(action: PrefStore.() -> Unit) = action()
