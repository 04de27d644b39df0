package app.tasks2

/** A task as sent to Google: its title, its notes and its due time, the last two optional. */
class GoogleTaskBody(val title: String, val notes: String?, val due: String?)
