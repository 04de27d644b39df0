package event

/**
 * The extras of a calendar app's new-event screen, by type, for an ACTION_INSERT intent.
 */
class EventDraft(
    val stringExtras: Map<String, String>,
    val longExtras: Map<String, Long>,
    val booleanExtras: Map<String, Boolean>,
)
