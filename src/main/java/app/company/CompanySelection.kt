package app.company

import app.util.Workdays
import org.json.JSONArray
import org.json.JSONObject

/**
 * The company selection state: the active, searched and day companies, the
 * user's company rules and bindings, and the related toggles.
 *
 * A null [searchIds] or [dayIds] means nothing was chosen; it is stored as
 * JSON null.
 */
data class CompanySelection(
    /** 0 when unset. */
    val activeId: Int = 0,
    val searchIds: List<Int>? = null,
    val searchAcross: Boolean = true,
    val dayIds: List<Int>? = null,
    /** The user's company rules. */
    val rules: List<AutoRule> = emptyList(),
    /** Company id by binding key. */
    val bindings: Map<String, Int> = emptyMap(),
    val useContactCompany: Boolean = true,
    val contactsInCompany: Boolean = false,
    val legacyImported: Boolean = false,
    /** The fallback company; 0 when unset. */
    val defaultId: Int = 0,
    /** When to ask the user for a company. */
    val askMode: AskMode = AskMode.WHEN_UNSURE,
    val firstUseDone: Boolean = false,
    /** The company's working days. */
    val workdays: Workdays = Workdays.fromMask(Workdays.MONDAY_TO_FRIDAY),
) {
    /**
     * Drops every id, rule and binding that references a company not present in
     * the catalog [p]; an unknown active or default id becomes 0.
     */
    /** The companies My day and Plan cover (null: all); whether new contacts belong to the chosen company. */
    val myDayCompanyIds: List<Int>? get() = dayIds
    val contactsFollowCompany: Boolean get() = contactsInCompany

    fun filterBy(p: CompanyProfile) = copy(
        activeId = activeId.takeIf { p.hasCompany(it) } ?: 0,
        searchIds = searchIds?.filter { p.hasCompany(it) },
        dayIds = dayIds?.filter { p.hasCompany(it) },
        rules = rules.filter { p.hasCompany(it.companyId) },
        bindings = bindings.filterValues { p.hasCompany(it) },
        defaultId = defaultId.takeIf { p.hasCompany(it) } ?: 0,
    )

    /**
     * Null lists are written as JSON null, so "nothing chosen" stays distinct from an empty list.
     * Enums are stored by name, so renaming a constant changes what gets written.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("active", activeId)
        .put("search", searchIds?.let { JSONArray(it) } ?: JSONObject.NULL)
        .put("across", searchAcross)
        .put("day", dayIds?.let { JSONArray(it) } ?: JSONObject.NULL)
        .put("rules", JSONArray().apply {
            // Rules keep their list order, and each one's kind is stored by its enum name.
            for (r in rules) put(JSONObject()
                .put("id", r.id)
                .put("kind", r.kind.name)
                .put("match", r.match)
                .put("co", r.companyId)
                .put("on", r.enabled))
        })
        .put("bind", JSONObject().apply {
            // Bindings become one object keyed by binding key, so each key holds exactly one
            // company id.
            bindings.forEach { (k, v) -> put(k, v) }
        })
        .put("useContact", useContactCompany)
        .put("contactsIn", contactsInCompany)
        .put("legacy", legacyImported)
        .put("default", defaultId)
        .put("ask", askMode.name)
        .put("firstUse", firstUseDone)
        .put("workdays", workdays.days.sumOf { 1 shl it.ordinal })

    /** Duplicate checks and record searches cover every company (DuplicateCheckPanel's scope line). */
    val allCompanies: Boolean get() = searchAcross
}
