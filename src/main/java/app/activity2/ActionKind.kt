package app.activity2

/** The actions a Today item offers, in the order they can be shown. */
enum class ActionKind { CALL, SMS, DONE, SNOOZE, RESCHEDULE, OPEN }
