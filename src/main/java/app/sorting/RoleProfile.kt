package app.sorting

import app.shortcut2.HomeSection

/**
 * A role's list results and the defaults it gives a workspace.
 */
class RoleProfile(
    val role: String,
    val title: String,
    val subtitle: String,
    val models: List<ListResult>,
    val rank: Int,
    val home: List<HomeSection> = HomeSection.defaults,
    val findFirst: List<String> = emptyList(),
    val planFocus: List<String> = emptyList(),
    val groupsStrong: List<String> = emptyList(),
    val groupsWeak: List<String> = emptyList(),
    val apps: List<String> = emptyList(),
)
