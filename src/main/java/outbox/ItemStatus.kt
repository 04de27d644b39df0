package outbox

/** Where an outbox entry stands: waiting to be sent, needing the user, saved, or cancelled. */
enum class ItemStatus { WAITING, ATTENTION, DONE, CANCELLED }
