package app.velmelor

/** What the queue does with an entry; stored by its constant name. */
enum class QueueAction { CREATE_LEAD, ADD_NOTE, SKIP }
