package app.rules

// ---------------- Smart engine data model ----------------

/**
 * Settings for the Smart features; [checks] turns each check on or off.
 */
data class SmartPrefs(
    val quality: Boolean = true,
    val checks: Map<String, Boolean> = ContactReviewer.checkKinds.map { it.first }.associateWith { true },
    val callingCode: String = "",
    val rules: Boolean = true
) {
    companion object {
        /** The known check keys: ContactReviewer's check kinds. */
        val checkKeys: List<String> get() = ContactReviewer.checkKinds.map { it.first }
    }
}
