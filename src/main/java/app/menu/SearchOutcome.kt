package app.menu

/**
 * What one search found: what the query was taken for ([matchType], [fields]), the merged hits
 * ([items]), each model that was skipped or failed with its status ([error]), whether the result
 * is partial ([total]: the time ran out or a model never answered) and the models access was
 * denied to ([fcBlockedModel]).
 */
class SearchOutcome(
    val matchType: String,
    val items: List<ModelRecord>,
    val fields: List<String>,
    val error: List<FieldValue>,
    val total: Boolean,
    val fcBlockedModel: List<String>,
) {
    val records: List<ModelRecord> get() = items
    val statuses: List<FieldValue> get() = error
    val partial: Boolean get() = total
}
