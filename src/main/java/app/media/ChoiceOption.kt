package app.media

/**
 * One screenshot of the capture as the attachments sheet lists it: its id, its 1-based place,
 * the spoken summary, whether it may move earlier ([enabled]) or later ([selected]), and the
 * status of its reading.
 */
class ChoiceOption(
    val optionId: String,
    val rank: Int,
    val summary: String,
    val enabled: Boolean,
    val selected: Boolean,
    val action: ItemStatus?,
)
