package app.menu

class FieldValue(
    val model: String,
    val displayName: String?,
    val value: String?,
) {
    /** A model's availability ("missing", "denied", "error") when this reports one. */
    val status: String? get() = value
}
