package app.assist.state

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object LinkUtils {

    val URL_REGEX =
        Regex("""(?i)\b(?:https?://|www\.)[^\s<>"')\]]+""")

    val ANDROID_APP_REGEX =
        Regex("""(?i)^android-app://[^/]+/(https?)/([^/]+)(/.*)?$""")

    /**
     * Must match the whole query key. Matching keys are dropped unless they are in
     * ALLOWED_QUERY_KEYS, or unless they start with utm_ in strict mode.
     */
    val TRACKING_PARAM_REGEX =
        Regex("""(?i)^(?:utm_[a-z_]+|igsh|igshid|fbclid|mibextid|si|feature|ref|ref_src|ref_url|s|t|gclid|msclkid|share_id|sharer_id|wtsid|__tn__|__cft__|comment_id|hc_ref|rdid|app|pp)$""")

    /** Query keys that are always kept. */
    val ALLOWED_QUERY_KEYS = setOf(
        "v", "id", "story_fbid", "fbid", "list", "u", "p", "q",
    )

    fun addLink(
        links: ArrayList<Link>,
        raw: String,
        priority: Int,
        context: String,
    ) {
        val url = normalizeUrl(raw, strict = true)
        // An empty string means normalizeUrl rejected the input.
        if (url.isEmpty()) return
        if (links.any { it.url.lowercase().removePrefix("https://").removePrefix("http://").removePrefix("www.").trimEnd('/') ==
                    url.lowercase().removePrefix("https://").removePrefix("http://").removePrefix("www.").trimEnd('/') }) return
        links.add(Link(priority, url, context))
    }

    fun extractHost(url: String): String {
        return runCatching {
            URI(url).host?.lowercase()?.removePrefix("www.") ?: ""
        }.getOrElse { "" }
    }

    fun isRootUrl(url: String): Boolean {
        return runCatching {
            // True only when the path is empty or only slashes and there is no query; a parse
            // failure counts as not root.
            URI(url).rawPath.orEmpty().trim('/').isEmpty() && URI(url).rawQuery == null
        }.getOrElse { false }
    }

    fun collectUrls(urls: ArrayList<Any>, value: Any?, depth: Int) {
        // Recursion stops beyond depth 4. The size limit is checked only on entry, so one object
        // visited at 12 URLs can still add several more.
        if (depth > 4 || urls.size > 12) return
        when (value) {
            is JSONObject -> {
                // Only these keys are read. String values count only when they start with http in
                // any case, and nested objects or arrays are searched one level deeper.
                listOf("url", "@id", "mainEntityOfPage", "sameAs", "contentUrl", "embedUrl").forEach { key ->
                    val nested = value.opt(key)
                    when (nested) {
                        is String -> if (nested.startsWith("http", true)) urls.add(nested)
                        is JSONObject, is JSONArray -> collectUrls(urls, nested, depth + 1)
                        else -> Unit
                    }
                }
                // Nodes under @graph are searched the same way.
                value.opt("@graph")?.let { collectUrls(urls, it, depth + 1) }
            }
            is JSONArray -> repeat(minOf(value.length(), 20)) { i ->
                collectUrls(urls, value.opt(i), depth + 1)
            }
            is String -> if (value.startsWith("http", true)) urls.add(value)
            else -> Unit
        }
    }

    /**
     * Normalizes a raw http(s) URL: trims trailing punctuation, unwraps android-app links
     * and drops tracking query parameters. Returns "" when no usable URL is found.
     */
    fun normalizeUrl(raw: String, strict: Boolean): String {
        var input = TextNormalizer.cleanText(raw).trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '>', '"', '\'')
        if (input.isEmpty()) return ""

        ANDROID_APP_REGEX.find(input)?.let {
            input = "${it.groupValues[1]}://${it.groupValues[2]}${it.groupValues[3]}"
        }
        if (input.startsWith("www.", ignoreCase = true)) input = "https://$input"
        if (!input.startsWith("http://", ignoreCase = true) && !input.startsWith("https://", ignoreCase = true)) return ""

        // When URI parsing fails, the input is returned with only its fragment removed, skipping
        // the host and query handling below.
        val uri = runCatching { URI(input) }.getOrNull() ?: return input.substringBefore('#')
        val host = uri.host?.lowercase() ?: return ""
        // Hosts without a dot, such as localhost, are rejected.
        if (!host.contains('.')) return ""
        val keptQuery = uri.rawQuery
            ?.split('&')
            ?.filter { pair ->
                val key = pair.substringBefore('=').lowercase()
                // Empty pairs from doubled & are dropped. For example, ?id=5&fbclid=x&t=3 keeps
                // only id=5, because id is allowed and fbclid and t are tracking keys.
                pair.isNotEmpty() && (key in ALLOWED_QUERY_KEYS || (strict && key.startsWith("utm_")) ||
                        !TRACKING_PARAM_REGEX.containsMatchIn(key))
            }
            .orEmpty()
        // Trailing slashes are trimmed except for a bare "/" root path.
        val path = uri.rawPath.orEmpty().let { rawPath ->
            if (rawPath.length > 1) rawPath.trimEnd('/') else rawPath
        }
        val scheme = (uri.scheme ?: "https").lowercase()
        return buildString {
            append(scheme).append("://").append(host).append(path)
            if (keptQuery.isNotEmpty()) append('?').append(keptQuery.joinToString("&"))
        }
    }

}
