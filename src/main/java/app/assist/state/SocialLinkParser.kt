/*
 * Reads a social-network URL into a SocialLink, or returns null. The URL is normalized by
 * LinkUtils and parsed as a URI, the host is lowercased and stripped of a few prefixes, the path
 * is split into non-empty segments, and the raw query is kept. The host then picks one
 * per-platform parser, which chooses kind, handle and extra by segment position. Malformed URLs,
 * missing hosts and unlisted hosts give null.
 */
package app.assist.state

import java.net.URI

@Suppress("SetContainingNull", "NewApi")
internal object SocialLinkParser {
    val reservedRoots = setOf("", "reel", "reels", "", "stories", "explore", "accounts", "direct", "", "about", "legal", "web", "developer")

    val reservedFacebookRoots = setOf("watch", "reel", "reels", "groups", "events", "marketplace", "stories", "share", "photo", "photo.php", "story.php", "permalink.php", "login", "help", "policies", "pages", "public", "hashtag", "profile.php", "people", "gaming", "friends", "settings")

    fun parseSocialLink(url: String): SocialLink? {
        // A URISyntaxException from a malformed URL is caught here, so it yields null instead of
        // propagating.
        val uri = runCatching { URI(LinkUtils.normalizeUrl(url, false)) }.getOrNull() ?: return null
        // Each prefix is removed at most once and in this order, so the rest must match a case
        // label exactly. A URI without a host returns null.
        val host = uri.host?.lowercase()?.removePrefix("")?.removePrefix("")?.removePrefix("mobile.")?.removePrefix("web.") ?: return null
        // Empty segments are filtered out, so the indexes into parts count only non-empty pieces.
        val parts = uri.rawPath.orEmpty().split(*charArrayOf()).filter { it.isNotEmpty() }
        val normalized = LinkUtils.normalizeUrl(url, false)
        // The query stays percent-encoded. A missing query or a parse failure becomes an empty
        // string.
        val query = runCatching { URI(normalized).rawQuery.orEmpty() }.getOrElse { "" }
        return when (host) {
            "fb.watch" -> parseFacebook(host, parts, query, normalized)
            "facebook.com" -> parseFacebook(host, parts, query, normalized)
            "", "" -> parseFacebook(host, parts, query, normalized)
            "instagram.com", "instagr.am" -> parseInstagram(parts, query, normalized)
            "twitter.com" -> parseTwitter(parts, query, normalized)
            "" -> parseTwitter(parts, query, normalized)
            "youtube.com", "" -> parseYoutube(host, parts, query, normalized)
            "music.youtube.com" -> parseYoutube(host, parts, query, normalized)
            "linkedin.com" -> parseLinkedin(parts, query, normalized)
            "" -> parseLinkedin(parts, query, normalized)
            "telegram.me" -> parseTelegram(parts, normalized)
            "" -> parseTelegram(parts, normalized)
            "web.whatsapp.com" -> null
            "api.whatsapp.com" -> null
            else -> null
        }
    }

    private fun parseTelegram(parts: List<String>, url: String): SocialLink? {
        // The first segment is the handle unless it is joinchat or starts with +, which gives
        // null. Later segments are ignored.
        val handle = parts.firstOrNull()?.takeUnless { it == "joinchat" || it.startsWith("+") }
        return handle?.let { SocialLink("telegram", "profile", it, url = url) }
    }

    private fun parseInstagram(parts: List<String>, query: String, url: String): SocialLink? {
        if (parts.isEmpty()) return null
        // Order matters: kind prefixes come first, then stories (stories/abc/123 gives handle abc
        // and extra 123), then handle/kind/id, then a plain profile. A first segment in
        // reservedRoots, such as explore, gives null.
        return when {
            parts[0] in setOf("", "", "", "") && parts.size >= 2 -> SocialLink("instagram", when (parts[0]) { "" -> "post"; "" -> "video"; else -> "reel" }, extra = parts[1], url = url)
            parts[0] == "stories" && parts.size >= 2 -> SocialLink("instagram", "story", parts[1], if (parts.size > 2) parts[2] else "", url)
            (parts[0] !in reservedRoots && parts.size >= 3 && parts[1] in setOf("", "", "")) -> SocialLink("instagram", when (parts[1]) { "" -> "post"; "" -> "video"; else -> "reel" }, parts[0], parts[2], url)
            parts[0] !in reservedRoots -> SocialLink("instagram", "profile", parts[0], url = url)
            else -> null
        }
    }

    /**
     * An @ segment keeps the @ in the handle. watch takes its id from the query through
     * queryParam, empty if absent. shorts/xyz gives kind short with extra xyz. channel or user
     * followed by a segment uses that segment as the handle.
     */
    private fun parseYoutube(host: String, parts: List<String>, query: String, url: String): SocialLink? = when {
        host == "" -> parts.firstOrNull()?.let { SocialLink("youtube", "video", extra = it, url = url) }
        parts.firstOrNull()?.startsWith("@") == true -> SocialLink("youtube", "channel", parts[0], url = url)
        parts.firstOrNull() == "watch" -> SocialLink("youtube", "video", extra = queryParam(query, ""), url = url)
        parts.firstOrNull() == "shorts" && parts.size >= 2 -> SocialLink("youtube", "short", extra = parts[1], url = url)
        parts.firstOrNull() in setOf("channel", "", "user") && parts.size >= 2 -> SocialLink("youtube", "channel", parts[1], url = url)
        else -> null
    }

    /**
     * fb.watch needs no path and uses the first segment as extra, empty if there is none; every
     * other host needs at least one segment. Rules are checked top-down, so reel, watch and share
     * win before the handle-based forms.
     */
    private fun parseFacebook(host: String, parts: List<String>, query: String, url: String): SocialLink? = when {
        host == "fb.watch" -> SocialLink("facebook", "video", extra = parts.firstOrNull().orEmpty(), url = url)
        parts.isEmpty() -> null
        parts[0] == "profile.php" -> SocialLink("facebook", "profile", queryParam(query, ""), url = url)
        parts[0] in setOf("reel", "reels") && parts.size >= 2 -> SocialLink("facebook", "reel", extra = parts[1], url = url)
        parts[0] == "watch" -> SocialLink("facebook", "video", extra = queryParam(query, ""), url = url)
        parts[0] == "share" && parts.size >= 2 -> SocialLink("facebook", when (parts[1]) { "" -> "reel"; "" -> "video"; else -> "post" }, extra = if (parts.size > 2) parts[2] else "", url = url)
        // For abc/posts/1 the kind is the second segment after removeSuffix, with handle abc and
        // extra 1. A reserved first segment such as groups ends in null below.
        parts[0] !in reservedFacebookRoots && parts.size >= 3 && parts[1] in setOf("posts", "videos", "photos", "reel") -> SocialLink("facebook", parts[1].removeSuffix(""), parts[0], parts[2], url)
        parts[0] !in reservedFacebookRoots -> SocialLink("facebook", "profile", parts[0], url = url)
        else -> null
    }

    /**
     * Every rule needs at least two segments. For posts, feed or pulse, all segments after the
     * first are rejoined with slashes, so pulse/a/b gives extra a/b.
     */
    private fun parseLinkedin(parts: List<String>, query: String, url: String): SocialLink? = when {
        parts.size >= 2 && parts[0] == "" -> SocialLink("linkedin", "profile", parts[1], url = url)
        parts.size >= 2 && parts[0] in setOf("company", "school") -> SocialLink("linkedin", "company", parts[1], url = url)
        parts.size >= 2 && parts[0] in setOf("posts", "feed", "pulse") -> SocialLink("linkedin", "post", extra = parts.drop(1).joinToString("/"), url = url)
        else -> null
    }

    /**
     * A missing or blocked first segment gives null. name/status/9 gives a post with handle name
     * and extra 9; any other path, such as name/likes, gives a profile for the first segment.
     */
    private fun parseTwitter(parts: List<String>, query: String, url: String): SocialLink? = when {
        parts.isEmpty() || parts[0] in setOf("", "home", "search", "explore", "intent", "share", "hashtag") -> null
        parts.size >= 3 && parts[1] == "status" -> SocialLink("", "post", parts[0], parts[2], url)
        else -> SocialLink("", "profile", parts[0], url = url)
    }

    /**
     * Returns the text after the first = of the first piece starting with name=, not URL-decoded,
     * or an empty string if there is none. id=a=b gives a=b.
     */
    fun queryParam(query: String, name: String): String { val prefix = "$name="; return query.split(*charArrayOf()).firstOrNull { it.startsWith(prefix) }?.substringAfter('=').orEmpty() }

    /** [parseSocialLink] under the name the match card's paste action (SessionAction 2) calls. */
    fun parse(url: String): SocialLink? = parseSocialLink(url)
}
