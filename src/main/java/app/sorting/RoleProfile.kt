package app.sorting

import app.shortcut2.HomeSection

/**
 * A role: its starter kit, home sections, models and agenda order, and the groups and apps that
 * suggest it.
 */
class RoleProfile(
    val role: String,
    val label: String,
    val description: String,
    val starterKit: List<ListResult>,
    val pinnedCount: Int,
    val homeSections: List<HomeSection> = HomeSection.defaults,
    val models: List<String> = emptyList(),
    val agendaOrder: List<String> = emptyList(),
    val groupsStrong: List<String> = emptyList(),
    val groupsWeak: List<String> = emptyList(),
    val appsRequired: List<String> = emptyList(),
)
