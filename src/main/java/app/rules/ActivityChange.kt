package app.rules

/**
 * One change a rule made to a capture form, kept so that undoing the rule puts back only its own
 * changes.
 */
sealed class ActivityChange
