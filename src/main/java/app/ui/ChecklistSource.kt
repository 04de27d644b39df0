package app.ui

/** One setup step: [key] names it, [done] tells whether it is already set; [actionLabel] is its button. */
data class ChecklistSource(
    val key: String,
    val title: String,
    val detail: String,
    val actionLabel: String,
    val done: Boolean,
)
