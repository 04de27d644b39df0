package app.ui

import app.record.IntegrationSettings

/** The options state (integrations by key) with [settings] switched to [enabled] (kind 3). */
class OptionToggle(val settings: IntegrationSettings, val enabled: Boolean, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? =
        ((p1 as Map<String, IntegrationSettings>?) ?: emptyMap()) + Pair(settings.key, settings.copy(enabled = enabled))
}
