/*
 * Ties a java.time DayOfWeek to two regexes, either of which may be null.
 */
package app.rules

import java.time.DayOfWeek

class WeekdayPatterns(val day: DayOfWeek, val pattern: Regex?, val altPattern: Regex?)
