package app.rules


val TRACKING_PARAM = Regex("^(utm_[a-z0-9_]+|fbclid|gclid|gclsrc|dclid|msclkid|mc_[a-z0-9_]+|igshid|yclid|_hsenc|_hsmi|mkt_tok|srsltid)$", RegexOption.IGNORE_CASE)
val SCHEME = Regex("^[a-z][a-z0-9+.-]*://", RegexOption.IGNORE_CASE)
val HOST = Regex("^(?:www\\.)?[a-z0-9\\u00a1-\\uffff-]+(?:\\.[a-z0-9\\u00a1-\\uffff-]+)+(?::\\d+)?(?:[/?#].*)?$", RegexOption.IGNORE_CASE)
val URL_PARTS = Regex("^(https?)://([^/?#]*)([^?#]*)(?:\\?([^#]*))?(?:#(.*))?$", RegexOption.IGNORE_CASE)

/**
 * Checks a link and normalizes it: unsafe characters, script schemes and hosts without a dot make it
 * invalid; a bare host gets https, userinfo and tracking query params are dropped, and the scheme and
 * host are lowercased. Returns null for blank input.
 */
object UrlSanitizer {
    fun sanitizeUrl(raw: String?): FixResult? {
        val u = raw.orEmpty().trim()
        if (u.isEmpty()) return null
        // A single unsafe character makes the whole input invalid.
        if (!u.all { !it.isWhitespace() && it !in "\"<>" }) return FixResult(invalid = true)
        if (Regex("^(javascript|data|vbscript|file):", RegexOption.IGNORE_CASE).containsMatchIn(u)) {
            return FixResult(invalid = true)
        }

        val changes = mutableListOf<String>()
        val working = if (SCHEME.containsMatchIn(u)) u else {
            if (!HOST.matches(u)) return FixResult(invalid = true)
            changes.add("https")
            "https://$u"
        }

        val m = URL_PARTS.find(working) ?: return FixResult(invalid = true)
        val scheme = m.groupValues[1]; val authority = m.groupValues[2]; val pathname = m.groupValues[3]
        val query = m.groupValues[4]; val fragment = m.groupValues[5]

        val at = authority.lastIndexOf('@')
        val hostPort = if (at == -1) authority else authority.substring(at + 1)
        if (authority.contains('@')) changes.add("credentials")   // userinfo is left out of the output
        val colon = hostPort.indexOf(':')
        val hostname: String; val port: String
        if (colon == -1) { hostname = hostPort; port = "" } else {
            hostname = hostPort.substring(0, colon); port = hostPort.substring(colon + 1)
        }
        if (hostname.isEmpty() || !hostname.contains('.')) return FixResult(invalid = true)
        if (port.isNotEmpty() && !port.all { it.isDigit() }) return FixResult(invalid = true)
        // Recorded only for uppercase letters in the hostname, not in the port.
        if (hostname != hostname.lowercase()) changes.add("host")

        // Tracking params are dropped; the other query tokens are kept unchanged.
        val params = query.split('&').filter { it.isNotEmpty() }
        val kept = mutableListOf<String>(); val dropped = mutableListOf<String>()
        for (pair in params) {
            val eq = pair.indexOf('=')
            // A token without '=' is its own key. Keys match case-insensitively, so "UTM_Source=x"
            // is dropped.
            val key = if (eq > -1) pair.substring(0, eq) else pair
            if (TRACKING_PARAM.matches(key)) dropped.add(key) else kept.add(pair)
        }
        if (dropped.isNotEmpty()) changes.add("tracking")

        // With no changes, the trimmed input is returned exactly, uppercase scheme included.
        if (changes.isEmpty()) return FixResult(fixed = u)

        // Only scheme and host:port are lowercased. Path, kept query and fragment stay as given.
        val base = StringBuilder("${scheme.lowercase()}://${hostPort.lowercase()}$pathname")
        if (kept.isNotEmpty()) base.append('?').append(kept.joinToString("&"))
        if (fragment.isNotEmpty()) base.append('#').append(fragment)
        // A tracking name that appears twice is listed once.
        return FixResult(fixed = base.toString(), changes = changes, removedTracking = dropped.distinct())
    }

}
