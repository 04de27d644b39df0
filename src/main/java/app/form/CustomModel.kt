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
