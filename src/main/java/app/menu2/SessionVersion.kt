package app.menu2

/**
 * Pairs the session's major version number with the server's version string.
 */
internal data class SessionVersion(val major: Int, val serverVersion: String) : VersionInfo {
    companion object {
        /** No version known: Constants' shared empty one. */
        val EMPTY: SessionVersion get() = Constants.EMPTY
    }
}
