/*
 * Validates one compact shortcut JSON object and turns it into a Shortcut. Every label goes
 * through sanitizeText. Fields are checked in order against patterns, caps and known name sets.
 * Failing the kind, id, label or new-record target check returns null at once, while later fields
 * are trimmed, filtered or defaulted instead.
 */
package app.activity

import app.menu2.ModelRegistry
import app.shortcut2.DefaultValue
import app.shortcut2.RecordType
import app.shortcut2.Shortcut
import org.json.JSONObject

/** Control chars to spaces, whitespace collapsed, capped at 40 chars — plain text only. */
internal fun sanitizeText(s: String?): String =
    (s ?: "").replace("[\\p{Cntrl}]".toRegex(), " ").replace("\\s+".toRegex(), " ").take(40)

/**
 * Parse the compact {k,id,l,ls,i,c,e,m,d,p,fm,tr,mi,ai} shortcut JSON.
 * An unknown kind, an invalid id, an empty label, or a NEW_RECORD without a valid model and
 * xml id rejects the whole object (null); other invalid entries are dropped or defaulted.
 */
internal fun parseSetup(o: JSONObject?): Shortcut? {
    if (o == null) return null
    val kind = RecordType.values().firstOrNull { it.code == o.getStringField("k") } ?: return null
    val id = o.getStringField("id").takeIf { it matches Shortcut.TOKEN_PATTERN } ?: return null
    // The label is cleaned and cut to 40 characters first. Only an empty result rejects the
    // shortcut.
    val label = sanitizeText(o.getStringField("l"))
    if (label.isEmpty()) return null
    // Up to 12 locale keys are read in the object's key order. Keys that fail LOCALE_PATTERN, or
    // whose cleaned text is empty, are skipped.
    val labels = linkedMapOf<String, String>().apply {
        o.optJSONObject("ls")?.let { lo ->
            lo.keys().asSequence().take(12).forEach { code ->
                if (code matches Shortcut.LOCALE_PATTERN) {
                    val v = sanitizeText(lo.getStringField(code)); if (v.isNotEmpty()) this[code] = v
                }
            }
        }
    }
    val model = o.getStringField("m").takeIf { it matches Shortcut.DOTTED_ID_PATTERN }
    // The xml id needs 1 to 90 characters, each a letter, a digit or one of _ . ~ : -.
    val xml = o.getStringField("e").takeIf { it.length in 1..90 && it.matches("^[A-Za-z0-9_.~:-]+$".toRegex()) }
    // Only NEW_RECORD needs both a model and an xml id. Other kinds may keep either as null.
    if (kind == RecordType.NEW_RECORD && (model == null || xml == null)) return null
    // Up to 40 default fields are read. Each needs a trimmed value of 1 to 200 characters. Its
    // display label falls back to the value and is cut to 200 characters.
    val defaults = linkedMapOf<String, DefaultValue>()
    o.optJSONObject("d")?.let { d ->
        d.keys().asSequence().take(40).forEach { field ->
            if (field matches Shortcut.ID_PATTERN) {
                val e = d.optJSONObject(field)
                val v = e?.getStringField("v")?.trim()
                if (e != null && !v.isNullOrEmpty() && v.length <= 200)
                    defaults[field] = DefaultValue(v, (e.getStringField("l").ifEmpty { v }).take(200), e.optBoolean("m"))
            }
        }
    }
    // pages stays null when p is absent, while findModels becomes an empty list.
    val pages = o.optJSONArray("p")?.let { a ->
        (0 until minOf(a.length(), 40)).map { a.optString(it) }.filter { it matches Shortcut.ID_PATTERN }.distinct()
    }
    val findModels = o.optJSONArray("fm")?.let { a ->
        (0 until minOf(a.length(), 20)).map { a.optString(it) }.filter { it matches Shortcut.DOTTED_ID_PATTERN }.distinct()
    }.orEmpty()
    // The template is cut to 80 characters before filtering, so disallowed characters still count
    // toward that cap.
    val template = o.getStringField("tr").take(80).filter { it.isLetterOrDigit() || it in "-_.:" }
    // Unknown icon or colour names fall back to plus and Gray. Negative mi and ai become 0.
    return Shortcut(id, kind, label, labels,
        o.getStringField("i").takeIf { it in ModelRegistry.iconNames } ?: "plus",
        o.getStringField("c").takeIf { it in ModelRegistry.colourNames } ?: "Gray",
        xml, model, defaults, pages, findModels, o.getIntField("mi").coerceAtLeast(0), o.getIntField("ai").coerceAtLeast(0), template)
}
