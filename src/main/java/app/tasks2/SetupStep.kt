package app.tasks2

/**
 * One numbered step of the Google Tasks set-up guide: what to do ([body]), the pages to open
 * ([links]: label, address) and the values to copy ([copies]: label, value).
 */
class SetupStep(
    val number: Int,
    val title: String,
    val body: String,
    val links: List<LabelPair>,
    val copies: List<TextPair>,
)
