package app.ui

/** What the setup screens check about the phone and the session; [PermissionChecker] reads it live. */
interface SetupEnvironment {
    val isDefaultAssistant: Boolean
    val isButtonEnabled: Boolean
    val isProjecting: Boolean
    val hasCalendarPermissions: Boolean
    val hasRequiredPermissions: Boolean
    val isServiceReady: Boolean
    val isSyncEnabled: Boolean

    /** The side rail's state line, and whether it comes back by itself; null while it is off. */
    fun currentTimeText(): Pair<String, Boolean>?
}
