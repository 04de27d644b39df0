package app.action

import app.rules.formatRelativeDate
import java.time.LocalDate

/**
 * Date text for the follow-up messages: kind 1 turns an ISO date ("2026-12-31") into its name
 * relative to [today] ("Tomorrow", ...); text that is no ISO date is shown as it is.
 */
class DateTextMapper(val kind: Int, val today: LocalDate) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        val text = value?.toString() ?: return null
        return runCatching { formatRelativeDate(LocalDate.parse(text), today) }.getOrDefault(text)
    }
}
