/*
 * Converts a saved dashboard state into a JSON object. A null card list, preset or filter list is
 * written as JSON null and not as an empty value, so "never saved" stays distinct from "saved as
 * empty". Cards and filter kinds are stored by enum name, and each filter is written under short
 * keys.
 */
package app.filter

import org.json.JSONArray
import org.json.JSONObject

/** Saved dashboard configuration: chosen cards, preset, filters and whether all companies are shown. */
data class DashState(
    val cards: List<CardId>?,
    val presetId: String?,
    val filters: List<FilterSpec>?,
    val allCompanies: Boolean
) {
    /**
     * Each filter becomes its own object holding every field of the spec. An empty filter list
     * still yields an empty array, which differs from null.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put(
                "cards",
                if (cards != null)
                    JSONArray(cards.mapTo(ArrayList(cards.size)) { it.name })
                else JSONObject.NULL
            )
            .put("preset", presetId ?: JSONObject.NULL)
            .put(
                "filters",
                if (filters != null) JSONArray(filters.mapTo(ArrayList(filters.size)) { f ->
                    JSONObject()
                        .put("n", f.name)
                        .put("k", f.kind.name)
                        .put("p", f.priorityMin)
                        .put("c", f.city)
                        .put("d", f.untouchedDays)
                        .put("me", f.mineOnly)
                        .put("t", f.text)
                        .put("s", f.stageContains)
                        .put("o", f.overdueOnly)
                        .put("ar", f.archivedOnly)
                }) else JSONObject.NULL
            )
            .put("all", allCompanies)
    }
}
