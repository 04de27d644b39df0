package app.rules

/**
 * A time found in text at [start, end). meridiem is 0 when no am/pm was given, 1 for am and 2
 * for pm; explicitMeridiem marks a time that needs none, such as 18:30.
 */
class TimeCandidate(
    val start: Int,
    val end: Int,
    val hour: Int,
    val minute: Int,
    val meridiem: Int,
    val explicitMeridiem: Boolean,
)
