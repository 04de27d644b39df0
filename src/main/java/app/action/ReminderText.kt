package app.action

import app.assist.state.TimeParser
import java.time.LocalTime

/** The time of day a reminder's text names (e.g. a follow-up summary), read as the capture's times are. */
object ReminderText {
    /** The first time of day in [text], or null when it names none. */
    fun parseTime(text: String): LocalTime? = TimeParser.parseTime(text)?.let { LocalTime.of(it / 60, it % 60) }
}
