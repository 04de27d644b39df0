package app.activity3

/** What a footer button of an activity form does, read from its method name or special. */
enum class ButtonAction { SAVE, DONE, DONE_NEXT, OPEN_CALENDAR, DISCARD, UNKNOWN }
