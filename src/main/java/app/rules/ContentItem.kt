package app.rules

/**
 * One change a fired rule makes to a capture, or a change it had to leave out.
 */
sealed class ContentItem
