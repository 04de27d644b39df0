package app.media

/** Where one attachment upload stands; stored by its constant name. */
enum class ItemStatus { WAITING, SENDING, DONE, FAILED, UNKNOWN, BLOCKED, SKIPPED, DUPLICATE, CANCELLED, ATTENTION }
