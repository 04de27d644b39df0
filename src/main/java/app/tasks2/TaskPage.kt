package app.tasks2

/** One page of a Google Tasks list: its tasks, and the token of the next page (null on the last). */
class TaskPage(val items: List<GTask>, val nextPageToken: String?)
