/*
 * Maps one input to one output, with the conversion fixed by the integer kind chosen at
 * construction. Each branch casts the argument to the type it expects, so passing the wrong type
 * throws ClassCastException. Most kinds read a single field from an Extraction, a record map or a
 * CompanyInfo. Kind 25 rewrites stored history, and kind 28 changes CompanyRefresher state. All
 * other kinds have no side effects.
 */
package app.capture.model

import app.company.CompanyInfo
import app.company.CompanyRefresher
import app.menu2.CatalogEntry
import app.menu2.Chunk
import app.settings2.ShortcutRepository
import app.shortcut2.Workspace
import com.synoria.capture.assist.TextHelpers
import app.address.Extraction
import app.address.LeadExtractor
import outbox.DraftUtils
import outbox.HistoryStore

/**
 * Function backing several small mappings, selected by [kind].
 */
class ValueMapper(private val kind: Int) : Function1<Any?, Any?> {

    /**
     * Fixes kind 29, which matches no listed branch, so invoke builds a default preset copied with
     * the workspace's id and name; the repository argument is not kept.
     */
    constructor(repository: ShortcutRepository) : this(29)

    override fun invoke(value: Any?): Any? = when (kind) {
    0 -> (value as Extraction).firstPhone()

    // Returns the first URL containing "meet.", "zoom." or "teams." in any letter case, and an
    // empty string when none matches.
    1 -> (value as Extraction).urls.firstOrNull { Regex("meet\\.|zoom\\.|teams\\.", RegexOption.IGNORE_CASE).containsMatchIn(it) } ?: ""

    2 -> DraftUtils.truncate(5000, (value as Extraction).text)

    3 -> DraftUtils.truncate(500, (value as Extraction).urls.firstOrNull().orEmpty())

    // ── Dates & other scalars ──────────────────────────────────────────────
    4 -> LeadExtractor.suggestedStart(value as Extraction)

    // The end time is one hour after the start time that kind 4 resolves from the same extraction.
    5 -> LeadExtractor.suggestedStart(value as Extraction).plusHours(1)

    // True only when consent was given and has not been revoked.
    6 -> (value as Extraction).let { it.consentGiven != null && it.consentRevoked == null }

    7 -> (value as Extraction).jobTitle

    8 -> (value as Extraction).website

    // Returns strings rather than numbers; for example, urgent true gives "2".
    9 -> if ((value as Extraction).urgent) "2" else "0"

    // ── Record map projections ────────────────────────────────────────────
    10 -> OdooModels.getStringValue("email_from", value as Map<String, Any?>)

    11 -> OdooModels.getStringValue("phone", value as Map<String, Any?>)

    12 -> OdooModels.getStringValue("phone", value as Map<String, Any?>)

    13 -> OdooModels.getStringValue("partner_name", value as Map<String, Any?>)

    14 -> (value as Extraction).firstEmail()

    15 -> (value as Extraction).firstPhone()

    16 -> (value as Extraction).website

    17 -> OdooModels.getStringValue("email", value as Map<String, Any?>)

    18 -> OdooModels.getStringValue("phone", value as Map<String, Any?>)

    19 -> OdooModels.getStringValue("phone", value as Map<String, Any?>)

    // Kinds 20 and 21 only check the argument's type and return Unit, throwing if the type is
    // wrong.
    20 -> { value as String; Unit }

    21 -> { value as CatalogEntry; Unit }

    // ── Grouping / label projections ───────────────────────────────────────
    22 -> TextHelpers.join(" - ", (value as Chunk).parts)

    23 -> TextHelpers.join(" ", (value as Chunk).parts)

    24 -> (value as Pair<*, *>).second as CharSequence?

    25 -> {
        // Returns the number of history entries it stamped with the given minutes.
        val minutes = value as Int
        // Locking on HistoryStore keeps this read-modify-write from interleaving with other code
        // that locks the same object.
        synchronized(HistoryStore) {
            var backfilled = 0
            // Zero or negative minutes change nothing and return 0.
            if (minutes > 0) {
                val arr = HistoryStore.instance.readHistoryJson()
                // Stamps every history entry that has no "co" value yet
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    // optInt yields 0 for a missing or non-numeric "co", so such entries are
                    // stamped too; with minutes 30, entries lacking "co" and holding co=15 give
                    // one stamp and a result of 1.
                    if (item.optInt("co") <= 0) { item.put("co", minutes); backfilled++ }
                }
                // Writes back only when at least one entry changed.
                if (backfilled > 0) HistoryStore.history.writeFileText(arr.toString())
            }
            backfilled
        }
    }

    26 -> (value as CompanyInfo).sequence

    27 -> (value as CompanyInfo).id

    28 -> {
        val mode = value as Mode
        // Clears the cached account key for every mode; ordinal 0 then forces a refresh,
        // ordinal 1 resets, and any other mode only clears.
        CompanyRefresher.cachedKey = null
        when (mode.ordinal) {
            0 -> CompanyRefresher.refresh(true)
            1 -> CompanyRefresher.reset()
        }
        Unit
    }

    // ── Default preset carrying the workspace's id and name ───────────────
    else -> with(value as Workspace) { ShortcutRepository.defaultPreset().copy(id = id, name = name) }
}
}
