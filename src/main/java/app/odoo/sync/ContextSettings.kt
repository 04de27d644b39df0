package app.odoo.sync

import app.calls.PhoneNumbers
import org.json.JSONArray
import org.json.JSONObject

/** User-tunable caller-context settings (persisted by [ConfigStore]). */
data class ContextSettings(
    val enabled: Boolean = true,
    val autoShow: DisplayMode = DisplayMode.MATCHES,
    val collapseSec: Int = 12,
    val showEmptyTypes: Boolean = true,
    val popupStrip: Boolean = true,
    val kinds: Set<RecordKind> = SEARCH_MODELS,
    val ownNumbers: List<String> = emptyList(),
    val ownEmails: List<String> = emptyList(),
    // On-call item rail settings.
    val railOn: Boolean = true,           // show the edge handle
    val railSide: RailSide = RailSide.RIGHT,
    val railY: Float = 0.25f,             // 0..1
    val railItems: List<ItemKind> = DEFAULT_RAIL_ITEMS,
    val panelY: Int = 0,
    val manualEntry: Boolean = false,
    // The side rail's capture icons.
    val captureRailItems: List<RailItemKind> = RailItemKind.entries,
) {
    /** Whether a settings change should scan again: only while the record feature is on. */
    val applyFilter: Boolean get() = enabled

    /** Clamp and clean the values before they are stored. */
    fun normalized(): ContextSettings = copy(
        collapseSec = collapseSec.coerceIn(0, 120),
        kinds = kinds.filter { it in SEARCH_MODELS }.toSet(),
        // At least one item and at most five, without repeats.
        railItems = railItems.distinct().take(5).ifEmpty { DEFAULT_RAIL_ITEMS },
        railY = if (railY.isNaN()) 0.25f else railY.coerceIn(0f, 1f),
        ownNumbers = ArrayList<String>(ownNumbers.size)
            .apply { ownNumbers.forEach { add(PhoneNumbers.normalizeNumber(it)) } }
            .filter { it.isNotEmpty() }.distinct().take(10),
        ownEmails = ownEmails.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct().take(10),
        panelY = panelY.coerceIn(0, 4000),
    )

    /**
     * Kinds are sorted by name so the same set always serializes to the same text. The rail side
     * is stored by its constant name, so renaming a RailSide constant changes what is written.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("on", enabled)
        .put("auto", autoShow.value)
        .put("collapse", collapseSec)
        .put("empty", showEmptyTypes)
        .put("strip", popupStrip)
        .put("kinds", JSONArray(kinds.map { it.name }.sorted()))
        .put("own", JSONArray(ownNumbers))
        .put("ownMail", JSONArray(ownEmails))
        .put("rail", railOn)
        .put("rail10", true)
        .put("side", railSide.name)
        .put("railY", railY)
        .put("items", JSONArray(railItems.map { it.code }))
        .put("panelY", panelY)
        .put("manual", manualEntry)
        .put("capture", JSONArray(captureRailItems.map { it.name }))

    /**
     * The fallback in normalized() when railItems ends up empty. Four entries, so it stays within
     * the five-item limit.
     */
    companion object {
        /** Default rail items, in order. */
        val DEFAULT_RAIL_ITEMS: List<ItemKind> = listOf(
            ItemKind.EXISTING, ItemKind.NEW, ItemKind.TODAY, ItemKind.INSIGHTS)
    }
}
