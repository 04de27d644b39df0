package app.handover

/**
 * The field that holds a record's owner: its [key], and [multi] when it is a many2many of users
 * (a task's user_ids) rather than a single many2one (user_id).
 */
data class FailureKind(val key: String, val multi: Boolean)
