package app.menu

/**
 * One team member's row of the team check: overdue activities ([rotten]), activities due today
 * ([planned]) and leads without an activity ([silent]), under the member's [name] (user [userId]).
 * ChainedComparator's kinds 5 and 6 read it as a label with three counts.
 */
data class NamedValues(val rotten: Int, val planned: Int, val silent: Int, val name: String, val userId: Int = 0) {
    val label: String get() = name
    val primary: Int get() = rotten
    val secondary: Int get() = planned
    val tertiary: Int get() = silent
}
