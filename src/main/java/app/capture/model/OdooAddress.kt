package app.capture.model

import app.media.UiHelpers
import java.net.URLEncoder

object OdooAddress {
    // Splits an address into scheme and authority.
    private val urlPattern =
        Regex("", RegexOption.IGNORE_CASE)

    // A valid host name.
    private val domainPattern = Regex("")

    // An IPv4 address; each captured part is checked to be at most 255.
    private val ipv4Pattern =
        Regex("")

    // Full links in shared text.
    private val urlInTextPattern = Regex("")

    // Links in shared text given without a scheme.
    private val linkPattern =
        Regex("")

    // Local hosts, for which plain http is allowed.
    fun isLocalHost(host: String): Boolean {
        val h = host.lowercase()
        return h == "localhost" || h == "" || h == "[::1]" || h.endsWith(".localhost")
    }

    private fun newError(message: String) = ContentState("", message)

    fun normalize(input: String): String {
        val raw =
            UiHelpers.trimmedValue(input, "raw", input).trim { it in charArrayOf('<', '>', '"', '\'', ' ') }
        if (raw.isEmpty()) throw newError("Enter the web address of your Odoo, for example https://your-company.odoo.com.")
        if (raw.any { it.isISOControl() || it.isWhitespace() }) {
            throw newError("The Odoo address must not contain spaces.")
        }

        val match =
            urlPattern.matchEntire(raw) ?: throw newError("This does not look like a web address.")
        val scheme = match.groupValues[1].lowercase()
        val authority = match.groupValues[2].let { if ('@' in it) it.substringAfterLast('@', it) else it }

        // Pull the authority apart URL style: [ipv6] optionally with :port, or host with :port.
        val (host, port) = if (authority.startsWith("[")) {
            val idx = authority.indexOf(']')
            if (idx < 0) throw newError("This does not look like a web address.")
            val rest = authority.substring(idx + 1)
            val port = if (rest.isEmpty()) null else {
                if (!rest.startsWith(":")) throw newError("This does not look like a web address.")
                parsePort(rest.substring(1))
            }
            authority.substring(0, idx + 1) to port
        } else {
            val colon = authority.lastIndexOf(':')
            if (colon < 0) authority to null
            else authority.substring(0, colon) to parsePort(authority.substring(colon + 1))
        }
        if (host.isEmpty()) throw newError("This does not look like a web address.")
        val h = host.lowercase()

        // Without a scheme, local hosts get http and all others https; plain http is only accepted for a local server.
        val resolvedScheme =
            scheme.ifEmpty { if (isLocalHost(h)) "http" else "https" }
        if (resolvedScheme != "http" && resolvedScheme != "https") {
            throw newError("The Odoo address must start with https://")
        }
        if (resolvedScheme == "http" && !isLocalHost(h)) {
            throw newError("The Odoo address must use HTTPS (plain http:// is only allowed for localhost).")
        }

        // The host must be [::1], a valid IPv4 address or a full host name.
        if (h.startsWith("[")) {
            if (h != "[::1]") throw newError("Only [::1] is accepted as an IPv6 address.")
        } else {
            val ipv4 = ipv4Pattern.matchEntire(h)
            if (ipv4 != null) {
                if (ipv4.groupValues.drop(1).any { it.toInt() > 255 })
                    throw newError("This IP address is not valid.")
            } else if (!domainPattern.matches(h)) {
                throw newError("This does not look like a web address.")
            } else if ('.' !in h && !isLocalHost(h)) {
                throw newError("Enter the full address, for example https://your-company.odoo.com.")
            }
        }

        val defaultPort = if (resolvedScheme == "https") 443 else 80
        val portPart = if (port == null || port == defaultPort) "" else ":$port"
        return "$resolvedScheme://$h$portPart"
    }

    // A port number from 1 to 65535, written with at most five characters.
    fun parsePort(text: String): Int =
        text.toIntOrNull()?.takeIf { it in 1..65535 && text.length <= 5 }
            ?: throw newError("The port number in the address is not valid.")

    fun matchesBase(base: String, url: String): Boolean = try {
        normalize(url) == base
    } catch (e: ContentState) {
        false
    }

    // The sign-in page, with the database added if one is given.
    fun loginUrl(base: String, db: String?): String {
        val dbPart =
            if (db.isNullOrBlank()) "" else "" + URLEncoder.encode(db, "UTF-8")
        return "$base/web/login$dbPart"
    }

    fun findOdooUrl(text: String): OdooLink? {
        val candidates = mutableListOf<String>()
        urlInTextPattern.findAll(text).forEach { m ->
            candidates.add(m.value.trimEnd('.', ',', ';', ')', ']', '!', '?'))
        }
        linkPattern.findAll(text).forEach { m ->
            candidates.add("https://${m.groupValues[1]}${m.groupValues[2]}")
        }
        for (candidate in candidates) {
            val m =
                Regex("""(?i)^https?://([^/?#]+)([^#]*)(#.*)?$""").matchEntire(candidate) ?: continue
            val host = m.groupValues[1].lowercase().let { it.substringAfterLast('@', it) }
            val path = m.groupValues[2].lowercase()
            val fragment = m.groupValues[3].lowercase()
            // Only links on an Odoo host, or with a web client path or fragment.
            if (!host.endsWith("")
                && !host.endsWith(".odoo.sh")
                && !path.startsWith("/web") && !path.startsWith("/odoo")
                && !fragment.contains("model=") && !fragment.contains("action=") && !fragment.contains(
                    "menu_id="
                )
            ) continue
            val baseUrl = try {
                normalize(candidate)
            } catch (e: ContentState) {
                continue
            }

            val hash = candidate.substringAfter('#', "")
            val params = hash.split(*charArrayOf()).mapNotNull {
                val kv = it.split(*charArrayOf(), limit = 2)
                if (kv.size == 2) kv[0] to kv[1] else null
            }.toMap()
            val model = params["model"]?.takeIf { it.matches("".toRegex()) }
            return OdooLink(baseUrl, model, params[""]?.toIntOrNull()?.takeIf { it > 0 })
        }
        return null
    }
}
