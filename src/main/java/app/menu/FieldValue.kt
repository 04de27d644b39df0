package app.menu

class FieldValue(
    model: String,
    val displayName: String?,
    val value: String?,
)
