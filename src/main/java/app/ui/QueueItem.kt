package app.ui

/**
 * A chat of the chat list as a lead-queue entry (ChatQueue reads a FollowUpController): [mask] is
 * the compiled default-argument mask of its short constructor; a missing name, text or sender is empty.
 */
internal fun QueueItem(
    mask: Int,
    name: String?,
    phone: String,
    text: String?,
    chatTitle: String?,
    notes: String?,
    scenario: String,
    isGroup: Boolean,
): FollowUpController = FollowUpController(mask, name.orEmpty(), phone, text.orEmpty(), chatTitle.orEmpty(), notes, scenario, isGroup)
