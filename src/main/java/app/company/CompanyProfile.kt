package app.company

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The companies readable by one user of one Odoo account.
 */
public data class CompanyProfile(
    /** Key of the account this profile belongs to. */
    val account: String,
    val uid: Int,
    /** The user's default company id. */
    val defaultCompanyId: Int,
    val companies: List<CompanyInfo>,
    val fetchedAt: Long,
) {
    /**
     * Ids come in display order, not in stored order.
     */
    public fun companyIds(): List<Int> = sortedCompanies().map { it.id }

    public fun hasCompany(id: Int): Boolean = companies.any { it.id == id }

    public fun findCompany(id: Int): CompanyInfo? = companies.find { it.id == id }

    /**
     * The default for the session: the user's own default if it still appears in the readable
     * list, otherwise the first company in display order, otherwise 0.
     */
    public fun defaultId(): Int = defaultCompanyId.takeIf { hasCompany(it) }
        ?: sortedCompanies().firstOrNull()?.id
        ?: 0

    /** True when the picker is worth showing at all. One company is not a choice. */
    public fun hasMultipleCompanies(): Boolean = companies.size > 1

    /** [companies] in display order: lowest sequence first, then name. */
    public fun sortedCompanies(): List<CompanyInfo> = companies.sortedWith(
        compareBy({ it.sequence }, { it.name.lowercase() }),
    )

    /** Resolve an id to a display name, falling back to the id. */
    public fun displayName(companyId: Int): String = findCompany(companyId)?.getDisplayName()
        ?: if (companyId > 0) "Company #$companyId" else ""

    /**
     * The ancestor chain for [companyId], root first. Bounded to ten links so a cyclic parent
     * graph cannot loop here.
     */
    public fun ancestorChain(companyId: Int): List<CompanyInfo> {
        val chain = ArrayList<CompanyInfo>()
        var current = findCompany(companyId)
        var guard = 0
        while (current != null && guard < 10) {
            // Inserting at the front puts the root first: C under B under A gives [A, B, C].
            chain.add(0, current)
            // The walk ends at a parent id missing from the list, or after ten entries.
            current = findCompany(current.parentId)
            guard++
        }
        return chain
    }

    /**
     * Companies ordered for DISPLAY: DFS from the roots (no parent, or a parent outside the
     * list), then any company not reached yet (e.g. in a parent cycle), so every company shows
     * once and children nest under parents. Cycle-safe via the seen set.
     */
    public fun orderedCompanies(): List<CompanyInfo> {
        val out = ArrayList<CompanyInfo>()
        val seen = HashSet<Int>()
        fun visit(c: CompanyInfo) {
            // add() returns false for an id already visited, so each company is output once and a
            // cycle stops here.
            if (!seen.add(c.id)) {
                return
            }
            out.add(c)
            // Children are listed in display order under their parent.
            sortedCompanies()
                .filter { it.parentId == c.id }
                .forEach(::visit)
        }
        // Roots are companies with no parent or with a parent not in the list.
        sortedCompanies()
            .filter { it.parentId == 0 || !hasCompany(it.parentId) }
            .forEach(::visit)
        // Companies reachable only inside a cycle are picked up here. With A under B and B under
        // A, neither is a root, so this pass adds A and then B under it.
        sortedCompanies().forEach(::visit)
        return out
    }

    /** Serialises the profile to JSON. */
    @Throws(JSONException::class)
    public fun toJson(): JSONObject = JSONObject()
        .put("account", account)
        .put("uid", uid)
        .put("default", defaultCompanyId)
        .put("at", fetchedAt)
        .put(
            "companies",
            JSONArray().apply {
                // Companies are written in stored order, not display order.
                for (c in companies) {
                    put(
                        JSONObject()
                            .put("id", c.id)
                            .put("name", c.name)
                            .put("parent", c.parentId)
                            .put("seq", c.sequence)
                            .put("cur", c.currency)
                            .put("sym", c.currencySymbol)
                            .put("color", c.colorIndex)
                            .put("kids", JSONArray(c.childIds)),
                    )
                }
            },
        )
}
