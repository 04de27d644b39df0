package app.health

/**
 * A health check's result, from fine to failed; [label] is what a row shows beside it.
 * UNKNOWN: Android does not let the app read it (shown grey, to check by hand).
 */
enum class CheckLevel(val label: String) {
    OK("OK"), INFO("Info"), UNKNOWN("Check by hand"), WARN("Check"), FAIL("Fix")
}
