package app.calls

import app.form.SettingsData

/**
 * The bar menu's Show now: a bubble pause ends at [now], and the bubble is no longer hidden
 * indefinitely. Applied through AppSettings.updateSettings, which hands in the current settings.
 */
class TimestampUpdate(private val now: Long) : (Any?) -> Any? {
    override fun invoke(state: Any?): Any? {
        val current = state as SettingsData
        return current.copy(bubbleHiddenUntil = now, bubble = current.bubble.copy(hiddenIndefinitely = false))
    }
}
