package app.util

import app.filter.CardId
import app.filter.DashState
import app.filter.FilterSpec
import org.json.JSONObject

/**
 * Parses an optional search-params JSON object into a DashState.
 * Keys:
 *   - preset: String? (ignored when empty or "null")
 *   - cards: [cardName...]
 *   - filters: [ filter objects, see FilterJsonParser ], at most 30 kept
 *   - all: bool
 */
fun parseSearchParams(raw: JSONObject?): DashState {
    // A null object gives a state with every field null and allCompanies false.
    if (raw == null) return DashState(presetId = null, cards = null, filters = null, allCompanies = false)

    // Unknown card names are dropped; a missing "cards" key gives null rather than an empty list.
    val cards: List<CardId>? = raw.optJSONArray("cards")?.let { arr ->
        (0 until arr.length()).mapNotNull { i ->
            val key = arr.optString(i)
            CardId.entries.firstOrNull { it.name == key }
        }.toList()
    }

    // Entries that throw or parse to null are skipped, and only the last 30 survivors are kept.
    val filters: List<FilterSpec>? = raw.optJSONArray("filters")?.let { arr ->
        (0 until arr.length()).mapNotNull { i ->
            runCatching { FilterJsonParser.parseFilter(arr.getJSONObject(i)) }.getOrNull()
        }.takeLast(30)
    }

    return DashState(
        presetId = raw.optString("preset").takeIf { it.isNotEmpty() && it != "null" },
        cards = cards,
        filters = filters,
        allCompanies = raw.optBoolean("all")
    )
}

object SearchParamsParser {
    @JvmStatic fun parseSearchParams(raw: JSONObject?): DashState = app.util.parseSearchParams(raw)
}
