package app.form

/**
 * notesField and titleKey must name one of fields' keys when set.
 */
data class CustomModel(
    val id: String,
    val model: String,
    val label: String,
    val notesField: String?,
    val titleKey: String?,
    val fields: List<CustomField>,
)

/** The model's [CustomModel.id], the key the record types import checks for duplicates. */
val CustomModel.key: String get() = id
