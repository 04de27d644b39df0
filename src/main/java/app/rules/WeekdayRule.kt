package app.rules

import java.time.DayOfWeek

// A weekday together with the two patterns that recognise it.
class WeekdayRule(val day: DayOfWeek, val word: Regex, val abbrev: Regex)
