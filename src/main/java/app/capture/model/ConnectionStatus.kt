package app.capture.model

/** Snapshot of the current connection state. */
data class ConnectionStatus(
    val connected: Boolean,
    val mode: AuthMode?,
    val baseUrl: String,
    val db: String,
    val login: String,
    val userName: String,
    /** The login has expired and has to be done again. */
    val sessionLost: Boolean
) {
    /** The server address. */
    val url: String get() = baseUrl

    /**
     * Order matters: not connected wins over sessionLost, and a blank userName falls back to
     * login.
     */
    fun describeStatus(): String = when {
        !connected -> "Not connected"
        sessionLost -> "Login expired - log in again ($db)"
        else -> "Connected as ${userName.ifBlank { login }} (db $db)"
    }
}
