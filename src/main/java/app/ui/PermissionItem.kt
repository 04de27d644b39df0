package app.ui

/** One row of the setup wizard's permissions step: [key] is what SetupScreen.requestPermission asks for. */
data class PermissionItem(
    @JvmField val key: String,
    @JvmField val title: String,
    @JvmField val rationale: String,
    @JvmField val actionLabel: String,
    @JvmField val granted: Boolean,
    @JvmField val optional: Boolean,
)
