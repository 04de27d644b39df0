package app.velmelor

/** Where a queued chat entry stands; stored by its constant name. */
enum class QueueStatus { PENDING, CREATED, NOTED, CHECK, MOVED, NEEDS, FAILED }
