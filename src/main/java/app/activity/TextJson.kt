package app.activity

import org.json.JSONObject

internal fun htmlToText(h: String): String {
    var s = h
    // Whitespace is collapsed first so source line breaks vanish; only the tag rules below create
    // newlines.
    s = s.replace("\\s+".toRegex(), " ")
    s = s.replace("<\\s*br\\s*/?>".toRegex(RegexOption.IGNORE_CASE), "\n")
    s = s.replace("</(p|div|li|h[1-6]|tr)>".toRegex(RegexOption.IGNORE_CASE), "\n")
    // Runs before the generic tag strip so list items keep a bullet once their tags are removed.
    s = s.replace("<li[^>]*>".toRegex(RegexOption.IGNORE_CASE), "• ")
    s = s.replace("<[^>]+>".toRegex(), "")
    // &amp; is decoded last so "&amp;lt;" ends as "&lt;" rather than "<".
    s = s.replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")
    // Trims spaces around line breaks and caps blank runs at one empty line.
    s = s.replace("[ \\t]*\\n[ \\t]*".toRegex(), "\n").replace("\\n{3,}".toRegex(), "\n\n")
    return s
}

/** Read an integer-list JSON field, tolerating absent/null. */
internal fun JSONObject.optIntList(key: String): List<Int> {
    val a = optJSONArray(key) ?: return emptyList()
    // Non-numeric entries are dropped; fractional numbers are truncated.
    return (0 until a.length()).mapNotNull { (a.opt(it) as? Number)?.toInt() }
}

/** Odoo many2one JSON is [id, name]; returns the numeric id at index 0, or 0. */
internal fun JSONObject.optFirstInt(key: String): Int =
    optJSONArray(key)?.optInt(0) ?: 0

/** Odoo many2one JSON is [id, name]; returns the name at index 1, or "". */
internal fun optPairString(key: String, json: JSONObject): String =
    json.optJSONArray(key)?.opt(1)?.toString()?.takeUnless { it == "false" } ?: ""

/** The same readers with the key first, as most callers write them. */
internal fun optStringOrEmpty(key: String, json: JSONObject): String = json.optStringOrEmpty(key)

internal fun optFirstInt(key: String, json: JSONObject): Int = json.optFirstInt(key)

internal fun optIntList(key: String, json: JSONObject): List<Int> = json.optIntList(key)

internal fun JSONObject.optPairString(key: String): String = optPairString(key, this)

/** Odoo [[id, name], ...] JSON; returns the names, skipping entries without one. */
internal fun JSONObject.optPairStringList(key: String): List<String> {
    val a = optJSONArray(key) ?: return emptyList()
    return (0 until a.length()).mapNotNull { a.optJSONArray(it)?.opt(1)?.toString()?.takeUnless { n -> n == "false" } }
}

/** A JSON string field, tolerating absent/null/false (Odoo's "unset" sentinel). */
internal fun JSONObject.optStringOrEmpty(key: String): String =
    when (val v = this.opt(key)) { null, JSONObject.NULL, false -> ""; else -> v.toString() }

/**
 * Removes internal `[OQC-OP…]`, `[OQC-CAL…]`, `[OQC-ODOO…]` and `[OQC-PHONE…]` tags
 * (with any whitespace before them) from displayed text, then trims it.
 */
internal fun stripCodeMarkers(t: String): String =
    t.replace("\\s*\\[OQC-(OP|CAL|ODOO|PHONE)[^\\]]*\\]".toRegex(), "").trim()
