package app.activity2

import outbox.PrefStore

/**
 * The notification settings: which digests are on, when the morning/evening digests fire,
 * the quiet window, and the stale threshold. Plain prefs.
 *
 * Every digest defaults to OFF. Times are minutes since midnight.
 */
internal class NotifySettings(val prefs: PrefStore) {

    /** Which digests are enabled. */
    fun isEnabled(k: DigestKind): Boolean = when (k) {
        DigestKind.STALE -> prefs.getBoolean("n_stale", false)
        DigestKind.MORNING -> prefs.getBoolean("n_morning", false)
        DigestKind.EVENING -> prefs.getBoolean("n_evening", false)
        DigestKind.WEEKLY -> prefs.getBoolean("n_weekly", false)
    }

    /**
     * Each kind must write the same key that isEnabled reads for it.
     */
    fun setEnabled(k: DigestKind, on: Boolean) {
        when (k) {
            DigestKind.STALE -> prefs.putBoolean("n_stale", on)
            DigestKind.MORNING -> prefs.putBoolean("n_morning", on)
            DigestKind.EVENING -> prefs.putBoolean("n_evening", on)
            DigestKind.WEEKLY -> prefs.putBoolean("n_weekly", on)
        }
    }

    /**
     * Clamped to 0..1439 on read, so a stray stored value still gives a time of day.
     */
    fun getMorningMinute(): Int = prefs.getInt(DEFAULT_MORNING, "n_morning_min").coerceIn(0, 24 * 60 - 1)
    fun getEveningMinute(): Int = prefs.getInt(DEFAULT_EVENING, "n_evening_min").coerceIn(0, 24 * 60 - 1)

    /**
     * Both bounds are clamped before construction, because QuietHours rejects anything outside
     * 0..1439 and would throw.
     */
    fun getQuietHours(): QuietHours = QuietHours(
        startMin = prefs.getInt(21 * 60, "n_quiet_start").coerceIn(0, 24 * 60 - 1),
        endMin = prefs.getInt(8 * 60, "n_quiet_end").coerceIn(0, 24 * 60 - 1),
    )

    /**
     * Clamped on write as well, so the stored quiet bounds always stay inside one day.
     */
    fun setQuietStart(minute: Int) {
        prefs.putInt(minute.coerceIn(0, 24 * 60 - 1), "n_quiet_start")
    }

    fun setQuietEnd(minute: Int) {
        prefs.putInt(minute.coerceIn(0, 24 * 60 - 1), "n_quiet_end")
    }

    /** Threshold for the stale nudge — quiet this many days counts. */
    fun getStaleDays(): Int = prefs.getInt(DEFAULT_STALE_DAYS, "n_stale_days").coerceIn(3, 30)

    /** How far back the Today list looks for quiet leads: the stale-days setting. */
    fun lookbackDays(): Int = getStaleDays()

    private companion object {
        // 9*60 = 540 is 09:00 and 18*60+30 = 1110 is 18:30.
        const val DEFAULT_MORNING = 9 * 60
        const val DEFAULT_EVENING = 18 * 60 + 30
        const val DEFAULT_STALE_DAYS = 7
    }
}
