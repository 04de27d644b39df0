package app.domain2

/**
 * The outcome of saving a record's edits: the names of the fields written ([saved]), the fields
 * Odoo changed meanwhile ([conflicts], each with the user's and Odoo's value), and [notes] on
 * values that read back differently.
 */
class SaveResult(
    val status: Status,
    val saved: List<String>,
    val conflicts: List<Choice> = emptyList(),
    val notes: List<String> = emptyList(),
) {
    enum class Status { NO_CHANGES, CONFLICT, SAVED }
}
