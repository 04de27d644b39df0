package app.capture.model

/** Login-page URL classification. */
internal object LoginUrls {

    val LOGIN_PATHS: List<String> = listOf(
        "/web/login", "/web/signup", "/web/reset_password", "/auth_oauth",
        "/auth_signup", "/web/become", "/web/database", "/auth_totp",
    )

    /** Splits [url] into the lower-cased scheme, the lower-cased host without user info, and the path. */
    fun parseUrl(url: String): Triple<String, String, String>? {
        val m = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*):(?://([^/?#]*))?([^?#]*)").find(url) ?: return null
        val scheme = m.groupValues[1].lowercase()
        val authority = m.groupValues[2]
        // The last "@" ends the user info, so an "@" inside it cannot leak into the host. The port
        // stays attached to the host.
        val userInfoEnd = authority.lastIndexOf('@')
        val hostPort = (if (userInfoEnd < 0) authority else authority.substring(userInfoEnd + 1)).lowercase()
        return Triple(scheme, hostPort, m.groupValues[3])
    }

    /** True when [url] belongs to [base] and its path is none of Odoo's login or account pages. */
    fun isLoginUrl(base: String, url: String): Boolean {
        if (!OdooAddress.matchesBase(base, url)) return false
        val p = parseUrl(url)?.third.orEmpty().lowercase()
        // This is a prefix match on the lower-cased path, so sub-paths such as
        // "/web/database/manager" also match.
        return LOGIN_PATHS.none { p.startsWith(it) }
    }
}
