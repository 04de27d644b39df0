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

        /** The compiled copy() call form: each set bit of [mask] keeps [src]'s value (bits: quality, checks, callingCode, rules). */
        @JvmStatic
        fun copy(src: SmartPrefs, quality: Boolean, checks: Map<String, Boolean>?, callingCode: String?, rules: Boolean, mask: Int): SmartPrefs =
            SmartPrefs(if (mask and 1 != 0) src.quality else quality, if (mask and 2 != 0) src.checks else checks!!,
                if (mask and 4 != 0) src.callingCode else callingCode!!, if (mask and 8 != 0) src.rules else rules)
    }
}
