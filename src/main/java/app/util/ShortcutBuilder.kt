/*
 * Validates user-entered shortcut fields and returns a PayloadHolder carrying either a
 * ShortcutSpec or a field name plus a message for the first rejected input. buildShortcut checks
 * the label first, then address versus model, then the address form, and cleans domain terms last.
 * The helpers share patterns from LauncherConfig.
 */
package app.util

import app.menu.LauncherConfig
import app.menu.ShortcutSpec
import app.menu.UrlUtils
import app.menu.ShortcutResult as PayloadHolder
import outbox.DraftUtils
import org.json.JSONArray
import java.net.URI
import java.util.HashSet
import java.util.regex.Pattern

object ShortcutBuilder {

    /**
     * Pattern matches become spaces, whitespace runs collapse to one space, and the result is
     * trimmed and cut to limit, e.g. "  a\n\tb " becomes "a b".
     */
    fun cleanText(limit: Int, raw: String?): String =
        LauncherConfig.stripPattern.replace(raw ?: "", " ").replace(Regex("\\s+"), " ").trim().take(limit)

    /**
     * True only for a "cus-" id not already in used.
     */
    fun isNewCustomId(used: HashSet<String>, id: String): Boolean =
        id.startsWith("cus-") && id !in used

    /**
     * Non-string or non-matching entries are dropped, and duplicates are removed before take, so
     * up to max distinct values remain; a null array gives an empty list.
     */
    fun parseStringList(array: JSONArray?, max: Int): List<String> {
        val values = (0 until (array?.length() ?: 0)).mapNotNull { index ->
            (array!!.opt(index) as? String)?.takeIf { LauncherConfig.entryPattern.matches(it) }
        }
        return values.distinct().take(max)
    }

    fun buildShortcut(
        id: String?, label: String?, mode: String?,
        url: String?, model: String?,
        domain: List<String>,
    ): PayloadHolder {
        val cleanLabel = cleanText(200, label)
        // The label is cleaned with a 200 cap, so a label cleaning to 61 to 200 characters is
        // rejected rather than silently shortened.
        if (cleanLabel.isEmpty() || cleanLabel.length > 60) {
            return PayloadHolder(null, "label", "Give the shortcut a name (1 to 60 characters).")
        }
        // A supplied id is kept only if it matches idPattern; otherwise a new "cus-" id is made.
        val shortcutId = if (id != null && LauncherConfig.idPattern.matches(id)) id
        else "cus-${DraftUtils.randomHex(5)}"
        val launchMode = if (mode != null && LauncherConfig.modePattern.matches(mode)) mode else "link"
        val address = (url ?: "").trim()
        val modelName = (model ?: "").trim()
        // Supplying both an address and a model is rejected rather than choosing one.
        if (address.isNotEmpty() && modelName.isNotEmpty()) {
            return PayloadHolder(null, "url", "Use either an address or a model, not both.")
        }
        val finalAddress: String
        val finalModel: String
        when {
            address.isNotEmpty() -> {
                // Rejects characters below 0x20 and DEL (0x7F).
                if (address.any { it.code < 0x20 || it.code == 0x7F }) {
                    return PayloadHolder(null, "url", "The address contains invisible control characters.")
                }
                if (address.length > 2000) {
                    return PayloadHolder(null, "url", "The address is too long.")
                }
                // A relative Odoo page path; "//" is excluded because it would name another host.
                // The segment regex runs on the path before # and ?, so "/web/../x" is rejected.
                if (address.startsWith("/")) {
                    // The path part must not contain "." or ".." segments.
                    if (address.startsWith("//") || !UrlUtils.fragmentPattern.matches(address) ||
                        Pattern.compile("(^|/)\\.\\.?(/|$)")
                            .matcher(address.substringBefore('#').substringBefore('?')).find()
                    ) {
                        return PayloadHolder(null, "url",
                            "This Odoo page address contains characters that are not allowed. " +
                                "Copy it from the address bar after your Odoo address, e.g. /web#action=123")
                    }
                } else {
                    // A parse failure or a missing scheme or host leaves uri null.
                    val uri = runCatching { URI(address) }.getOrNull()
                        ?.takeIf { it.scheme != null && it.host != null }
                    if (uri == null) {
                        return PayloadHolder(null, "url",
                            "Enter a full address starting with https://, or an Odoo page starting with /")
                    }
                    if (uri.userInfo != null) {
                        return PayloadHolder(null, "url", "Addresses with a user name or password are not allowed.")
                    }
                    // The final address check is delegated to validateUrl, and a null result
                    // rejects it.
                    if (UrlUtils.validateUrl(address, null) == null) {
                        return PayloadHolder(null, "url",
                            "Only https:// addresses (or http://localhost for testing) are allowed.")
                    }
                }
                finalAddress = address
                finalModel = ""
            }
            modelName.isNotEmpty() -> {
                // A model name must match schemePattern and be at most 80 characters.
                if (!UrlUtils.schemePattern.matches(modelName) || modelName.length > 80) {
                    return PayloadHolder(null, "model", "A model name looks like res.partner or crm.lead.")
                }
                finalAddress = ""
                finalModel = modelName
            }
            else -> return PayloadHolder(null, "url",
                "Enter an Odoo page (e.g. /web#action=123), a web address (https://...) or a model.")
        }
        // Terms are cleaned with a 40 cap, then kept only if 1 to 30 characters long, lowercased,
        // deduplicated and limited to 10.
        val finalDomain = domain
            .map { cleanText(40, it).lowercase() }
            .filter { it.isNotEmpty() && it.length <= 30 }
            .distinct().take(10)
        // On success the field and message are both empty strings.
        return PayloadHolder(
            ShortcutSpec(
                id = shortcutId, label = cleanLabel, mode = launchMode,
                url = finalAddress, model = finalModel, domain = finalDomain,
            ), "", "",
        )
    }
}
