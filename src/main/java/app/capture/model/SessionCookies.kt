package app.capture.model

/**
 * In-memory cookie jar for one session.
 */
class SessionCookies(header: String) {
    val cookies = LinkedHashMap<String, String>()

    init {
        setFromHeader(header)
    }

    @Synchronized fun addSetCookies(setCookies: List<String>): Boolean {
        var changed = false
        for (raw in setCookies) {
            // "name=value; Path=/; HttpOnly; Max-Age=…" → name and value before the first ';'.
            val parts = raw.split(';').map { it.trim() }
            val first = parts.firstOrNull() ?: continue
            val kv = first.split('=', limit = 2);  if (kv.size != 2) continue
            val name = kv[0].trim();  val value = kv[1].trim()
            if (!isValidCookie(name, value)) continue
            // A cookie with an empty value, a non-positive Max-Age or a matching `expires` is a removal.
            val attrs = parts.drop(1).associate { a -> a.substringBefore('=').lowercase() to a.substringAfter('=', "") }
            val maxAgeRemoved = attrs["max-age"]?.trim()?.toLongOrNull()?.let { it <= 0 } ?: false
            val dateRemoved = attrs["expires"]?.let { Regex("").containsMatchIn(it) } ?: false
            if (value.isEmpty() || maxAgeRemoved || dateRemoved) {
                // Drop the stored cookie so it is never sent again.
                if (cookies.remove(name) != null) changed = true; continue
            }
            if (cookies[name] != value) {
                cookies[name] = value; changed = true
            }
        }
        return changed
    }
    /** Positive company ids from the "cids" cookie. */
    @Synchronized fun getCookieIds(): List<Int> =
        (cookies["cids"] ?: "").split('-', ',')
            .mapNotNull { it.trim().toIntOrNull() }.filter { it > 0 }
    @Synchronized fun toCookieHeader() = cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }
    @Synchronized fun isEmpty() = cookies.isEmpty()
    @Synchronized fun setFromHeader(header: String) {
        cookies.clear()
        header.split(';').forEach {
            val kv = it.trim().split('=', limit = 2)
            if (kv.size == 2 && isValidCookie(kv[0].trim(), kv[1].trim())) cookies[kv[0].trim()] = kv[1].trim()
        }
    }

    override fun toString(): String {
        val names = synchronized(this) { cookies.keys.toList() }
        return "SessionCookies(${names.size} cookies)"
    }

    companion object {
        private fun isValidCookie(name: String, value: String): Boolean {
            return name.isNotEmpty() && (name.none { it.isISOControl() || it == ';' || it == '=' || it == ' ' || it == ',' } &&
                value.none { it.isISOControl() || it == ';' })
        }
    }
}
