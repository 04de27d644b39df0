package app.rules

import java.time.LocalTime

/** The part of the day a time word names, such as "morning" or "tonight", and its usual time. */
enum class Recurrence(val defaultTime: LocalTime) {
    MORNING(LocalTime.of(10, 0)),
    AFTERNOON(LocalTime.of(15, 0)),
    EVENING(LocalTime.of(18, 0)),
    NIGHT(LocalTime.of(20, 0)),
}
