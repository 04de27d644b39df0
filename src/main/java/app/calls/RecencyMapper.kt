/*
 * Captures a now and, per factory, either tests whether a cached number scope is stale or returns
 * settings with the bubble hidden for an hour.
 */
package app.calls

import app.form.SettingsData
import java.util.concurrent.TimeUnit

internal class RecencyMapper private constructor(
    private val mode: Mode,
    private val now: Long,
) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        return when (mode) {
            Mode.CONTACT_CACHE_STALE -> {
                // A gap of exactly seven days still counts as fresh; only a larger gap is stale.
                val lookup = value as NumberScope
                // Stale after seven days.
                now - lookup.timestamp > 604_800_000L
            }
            Mode.SUSPEND_SMART_BUBBLE -> {
                val current = value as SettingsData
                // With now = 1,000, bubbleHiddenUntil becomes 3,601,000.
                current.copy(
                    bubbleHiddenUntil = now + TimeUnit.HOURS.toMillis(1),
                    bubble = current.bubble.copy(),
                )
            }
        }
    }

    private enum class Mode { CONTACT_CACHE_STALE, SUSPEND_SMART_BUBBLE }

    companion object {
        fun contactCacheStale(now: Long) = RecencyMapper(Mode.CONTACT_CACHE_STALE, now)

        fun suspendSmartBubble(now: Long) = RecencyMapper(Mode.SUSPEND_SMART_BUBBLE, now)
    }
}
