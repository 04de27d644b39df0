package app.menu

import java.net.URI
import java.net.URLEncoder

/**
 * URL parsing and validation helpers.
 */
object UrlUtils {
    /**
     * Whitespace and control characters, DEL included, are rejected before parsing, and
     * credentials in the authority are refused; an accepted URL is returned exactly as given.
     */
    fun validateUrl(url: String?, baseUrl: String?): String? {
        if (url == null || url.isEmpty() || url.length > 2_000) return null
        for (i in url.indices) {
            if (url[i].isWhitespace() || url[i] < ' ' || url[i] == '\u007F') return null
        }
        val uri = parseUri(url) ?: return null
        if (uri.userInfo != null) return null
        return when (uri.scheme?.lowercase()) {
            "https" -> url
            "http" -> if (uri.host.lowercase().isLoopbackHost() || normalizeHttpUrl(baseUrl)?.let { base -> uri.toOrigin() == base } == true) url else null
            else -> null
        }
    }

    fun buildSearchUrl(baseUrl: String?, query: String?): String? {
        val base = normalizeHttpUrl(baseUrl) ?: return null
        if (query == null || !queryPattern.matches(query)) return null
        // URLEncoder turns spaces into '+' and a literal '+' into %2B, so this replace only
        // converts spaces to %20.
        val q = URLEncoder.encode(query, "UTF-8").replace("+", "%20")
        return base + "" + q + "&view_type=form"
    }

    /**
     * Malformed input throws and yields null, as do URIs without a scheme or host, such as
     * relative paths.
     */
    fun parseUri(url: String): URI? = try {
        val uri = URI(url.trim())
        if (uri.scheme == null || uri.host == null) null else uri
    } catch (e: Exception) {
        null
    }

    /**
     * Port -1 means none was given; a bare IPv6 host is put in brackets.
     */
    fun URI.toOrigin(): String {
        val authority = if (port == -1) "" else ":$port"
        val host = host.lowercase()
        return "${scheme.lowercase()}://${if (host.contains(':') && !host.startsWith("[")) "[$host]" else host}$authority"
    }

    fun normalizeHttpUrl(url: String?): String? {
        val uri = parseUri(url ?: return null) ?: return null
        if (uri.userInfo != null) return null
        when (uri.scheme?.lowercase()) {
            "https" -> {}
            "http" -> if (uri.host.lowercase().isLoopbackHost()) {} else return null
            else -> return null
        }
        return uri.toOrigin()
    }

    fun String.isLoopbackHost() = matches(localHostPattern)
    fun String?.isValidModelName(): Boolean = this != null && length <= 64 && matches("".toRegex())

    /**
     * href must fully match hrefPattern, and its path before any '?' or '#' is checked again
     * before being appended.
     */
    fun resolveUrl(baseUrl: String?, href: String?): String? {
        val baseUrl2 = normalizeHttpUrl(baseUrl) ?: return null
        if (href == null || !href.matches(hrefPattern)) return null
        val path = href.substringBefore('#').substringBefore('?')
        if ("".toRegex().containsMatchIn(path)) return null
        return "$baseUrl2$href"
    }

    val urlPattern = Regex("")
    val queryPattern = Regex("")
    fun buildRecordUrl(id: Int, baseUrl: String?, model: String?): String? {
        val base = normalizeHttpUrl(baseUrl) ?: return null
        // until excludes Int.MAX_VALUE, so ids 1 to Int.MAX_VALUE - 1 pass; zero and negatives
        // yield null.
        if (!model.isValidModelName() || id !in 1 until Int.MAX_VALUE) return null
        return base + "" + id + "&model=" + model + "&view_type=form"
    }

    val localHostPattern = Regex("^(localhost|127\\.0\\.0\\.1|10\\.0\\.2\\.2|\\[::1]|.+\\.localhost)$")
    val hrefPattern = Regex("")
    /** A custom shortcut's Odoo page path is checked as an href. */
    val fragmentPattern get() = hrefPattern
    /** A custom shortcut's model name: dot-separated lowercase segments. */
    val schemePattern get() = app.capture.model.ValidationPatterns.dottedNamePattern
}
