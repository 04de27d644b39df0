package app.sorting

import app.menu2.MenuSnapshot

/**
 * The local heuristic that proposes roles to the connected user: it matches
 * the user's groups against the strong and weak groups of every role and the
 * installed apps against the role's apps, and gives each proposal a reason
 * ("why") and a question ("what").
 */
object SuggestionEngine {

    /** Short English label of the area each role works in, used in the reason and question. */
    val groupLabels: Map<String, String> = mapOf(
        "sales_rep" to "Sales",
        "sales_manager" to "Sales (as a manager)",
        "recruiter" to "Recruitment",
        "support" to "Support",
        "project" to "Projects",
        "accountant" to "Accounting",
        "purchase" to "Purchasing",
        "warehouse" to "Inventory",
        "marketing" to "Marketing and events",
        "field_service" to "Maintenance and field work",
        "owner" to "several areas"
    )

    /**
     * Pairs of alias role to original role: when the alias is suggested, the
     * original is not (a suggested sales manager hides the sales
     * representative).
     */
    val groupAliases: Map<String, String> = mapOf("sales_manager" to "sales_rep")

    /**
     * Returns the worthy suggestions of the connected user, ordered by
     * priority and capped to [max].
     *
     * @param snapshot snapshot of the connected user (groups, installed apps,
     *                 app entries)
     */
    fun buildSuggestions(snapshot: MenuSnapshot, max: Int): List<Suggestion> {
        val groups = snapshot.groups
        val apps = snapshot.apps
        // A role's app matches either an installed module name or the appKey of a usable entry.
        val appModules = apps.map { it.module }.filter { it.isNotEmpty() }.toSet() +
                snapshot.entries.filter { it.isUsable }.map { it.appKey }
        val groupsThin = groups.isEmpty()
        // "little signal": fewer than 60% of the weak groups of all roles are
        // on; weak groups then count towards the score as well.
        val weakGroups = RoleCatalog.roles.flatMap { it.groupsWeak }.distinct()
        val onRelevantCount = weakGroups.count { groups[it] == true }
        // With the current catalog there are 11 distinct weak groups. Signal is low while 6 or
        // fewer are on (6/11 ≈ 0.55); with 7 on (≈ 0.64) weak groups stop counting.
        val lowGroupSignal = weakGroups.isNotEmpty() &&
                onRelevantCount.toDouble() / weakGroups.size < 0.6

        val raw = RoleCatalog.roles.mapNotNull { profile ->
            if (profile.role == "custom") return@mapNotNull null
            val strongMatch = profile.groupsStrong.filter { groups[it] == true }
            val weakMatch = if (lowGroupSignal)
                    profile.groupsWeak.filter { groups[it] == true } else emptyList()
            val appMatch = profile.appsRequired.any { it in appModules }
            var score = 0
            if (strongMatch.isNotEmpty()) {
                // Strong groups give 10, 11 or 12 points, weak groups 4, 5 or 6, and an installed
                // app 3. A strong match alone clears the threshold of 7. A weak match needs an app
                // as well (4 + 3 = 7), and an app alone (3) never suffices.
                score += 10 + (strongMatch.size - 1).coerceAtMost(2)
            }
            if (weakMatch.isNotEmpty()) {
                score += 4 + (weakMatch.size - 1).coerceAtMost(2)
            }
            if (appMatch) score += 3
            // "owner" is scored apart: 7 when one of its strong groups is on
            // and at least 4 apps are installed, else 0.
            if (profile.role == "owner") {
                // This replaces the whole score. The gate below skips owner because its app list
                // is empty. 7 ties with the lowest passing score, so the tie is decided by role
                // id.
                score = if (strongMatch.isNotEmpty() && apps.size >= 4) 7 else 0
            }
            // Dependency gate: a role with apps is suggested only if at least
            // one of its apps is installed in this Odoo, even with strong
            // groups.
            if (profile.appsRequired.isNotEmpty() && !appMatch) {
                score = 0
            }
            // No groups known at all: nothing is suggested.
            if (groupsThin) score = 0
            if (score < 7) return@mapNotNull null

            // A role missing from groupLabels puts "null" into the text.
            val reason = when {
                strongMatch.isNotEmpty() -> "Your Odoo user is in the ${groupLabels[profile.role]} group."
                weakMatch.isNotEmpty() -> "Your Odoo user can use ${groupLabels[profile.role]}."
                else -> "${groupLabels[profile.role]} is installed in your Odoo."
            }
            Suggestion(
                role = profile,
                priority = score,
                reason = reason,
                question = "It looks like you work in ${groupLabels[profile.role]} - " +
                        "use the ${roleLabel(profile)} setup?"
            )
        }

        // Aliases are resolved before the cap, so sales_rep is dropped whenever sales_manager
        // passed, even if max then cuts sales_manager.
        val selected = raw.map { it.role.role }.toSet()
        // Ties sort by role id, so the result is deterministic. A negative max makes take throw.
        return raw.filterNot { s ->
            groupAliases.any { (alias, original) ->
                original == s.role.role && alias in selected
            }
        }.sortedWith(compareByDescending<Suggestion> { it.priority }
                .thenBy { it.role.role })
                .take(max)
    }
}
