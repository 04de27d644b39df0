package app.activity2

import outbox.PrefStore
import java.time.LocalDate

/**
 * The keys of the Today items handled on one day; a new day starts with none. Stored in prefs as
 * the day and the keys, newline-separated.
 */
internal class DayKeyStore(val prefs: PrefStore) {
    fun keysForDay(day: LocalDate): Set<String> {
        if (prefs.getString("h_day", "") != day.toString()) return emptySet()
        return prefs.getString("h_keys", "").split("\n").filter { it.isNotEmpty() }.toSet()
    }
}
