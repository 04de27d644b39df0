/*
 * Builds a workspace of shortcut cards from one or more role profiles, resolved against a menu
 * snapshot, and returns it with the labels of starter items the menu could not resolve.
 * buildWorkspace deals starter-kit items round-robin across roles, drops duplicates, merges find
 * steps into a single card and prepends builtin entries when no New Record card exists. The lead
 * role (the first in the list) supplies the home layout, bubble count and plan focus. roleLabel
 * supplies the title text. updateRoleWatch separately keeps a hashed signature of active groups in
 * shared preferences.
 */
package app.sorting

import android.content.Context
import app.menu2.MenuSnapshot
import app.shortcut2.RecordType
import app.shortcut2.Shortcut
import app.shortcut2.ShortcutFactory
import app.shortcut2.ShortcutIds
import app.shortcut2.Workspace

fun buildWorkspace(
    roles: List<RoleProfile>,
    menu: MenuSnapshot,
    workspaceId: String = "ws-" + ShortcutIds.idGenerator().removePrefix("sc-"),
    title: String? = null,
): Pair<Workspace, List<String>> {
    val newId = { ShortcutIds.newId() }
    // Falling back to the custom profile keeps roleList non-empty, so maxOf below and first()
    // later cannot throw.
    val roleList = roles.ifEmpty { listOf(RoleCatalog.customProfile) }

    val shortcuts = ArrayList<Shortcut>()
    val unmapped = ArrayList<String>()
    val seenKeys = HashSet<String>()
    val maxDepth = roleList.maxOf { it.starterKit.size }

    // Interleave role models round by round; one model = one card.
    // The first find becomes the Find card; later finds merge their
    // models into it.
    var findIndex = -1

    // Round-robin order: kits A=[a1,a2] and B=[b1] yield a1, b1, a2; shorter kits are skipped by
    // getOrNull.
    for (round in 0 until maxDepth) {
        for (profile in roleList) {
            val model = profile.starterKit.getOrNull(round) ?: continue
            when (model) {
                is LabeledItems -> {
                    val label = model.label
                    val defaults = model.metadata
                    // The first item the menu resolves wins; if none resolves, the label is
                    // reported as unmapped and no card is made.
                    val entry = model.items.firstNotNullOfOrNull { menu.findVisibleByRef(it) }
                    if (entry == null) { unmapped.add(label); continue }
                    // The key joins the entry id with the defaults in map iteration order, so one
                    // entry with different defaults yields separate cards.
                    val key = entry.id + "|" + defaults.entries.joinToString { "${it.key}=${it.value}" }
                    if (!seenKeys.add(key)) continue
                    val base = ShortcutFactory.fromEntry(newId(), entry)
                    // In map addition the item's defaults override the entry's defaults on equal
                    // keys.
                    shortcuts.add(base.copy(label = label, defaults = base.defaults + defaults))
                }
                is FindStep -> {
                    val kind = model.kind
                    val filters = model.findModels
                    val label = model.label
                    if (kind == RecordType.FIND) {
                        if (findIndex >= 0) {
                            val findCard = shortcuts[findIndex]
                            // distinct keeps first occurrences, so the first find step's models
                            // stay in front.
                            val merged = (findCard.findModels + filters).distinct()
                            shortcuts[findIndex] = findCard.copy(findModels = merged)
                        } else {
                            // This index stays valid because the only front insertion happens
                            // after the loop.
                            findIndex = shortcuts.size
                            val base = ShortcutFactory.defaultShortcut(RecordType.FIND, newId())
                            shortcuts.add(base.copy(label = label ?: base.label, findModels = filters))
                        }
                    } else if (shortcuts.none { it.kind == kind }) {
                        val base = ShortcutFactory.defaultShortcut(kind, newId())
                        shortcuts.add(base.copy(label = label ?: base.label))
                    }
                }
            }
        }
    }

    val lead = roleList.first()

    // Without a New Record card, the builtin usable menu entries go first.
    if (shortcuts.none { it.kind == RecordType.NEW_RECORD }) {
        val create = menu.entries
            .filter { it.builtin && it.isUsable }
            .map { ShortcutFactory.fromEntry(newId(), it) }
        // Builtin usable entries go to the front in menu order.
        shortcuts.addAll(0, create)
    }

    // With no title, one role gives its label and several give e.g. "Sales + Purchase"; the result
    // is capped at 32 characters.
    val finalTitle = (title ?: if (roleList.size == 1) roleLabel(lead)
        else roleList.joinToString(" + ") { roleLabel(it) }.take(32)).take(32)

    val workspace = Workspace(
        id = workspaceId,
        name = finalTitle,
        roles = roleList.map(RoleProfile::role),
        shortcuts = shortcuts.take(60),
        bubbleCount = lead.pinnedCount,
        homeOrder = lead.homeSections,
        findFirst = roleList.flatMap(RoleProfile::models).distinct(),
        planFocus = lead.agendaOrder.ifEmpty {
            listOf("activities", "meetings", "tasks")
        },
    )

    return Pair(workspace, unmapped)
}

/**
 * Compares the active role groups against the last remembered signature.
 * A new user or first run is remembered; a changed signature after a week
 * is stored and marked pending.
 */
fun updateRoleWatch(
    context: Context,
    login: String,
    groups: Map<String, Boolean>,
) {
    // An empty map leaves all stored state untouched.
    if (groups.isEmpty()) return
    val prefs = context.getSharedPreferences("oqc_role_watch", Context.MODE_PRIVATE)

    val active = groups.filterValues { it }.keys.sorted()
    // Sorting makes the signature independent of map order.
    val signature = active.joinToString(",").hashCode().toString()
    val now = System.currentTimeMillis()
    val lastAt = prefs.getLong("at", 0L)
    val lastSig = prefs.getString("sig", "") ?: ""
    val lastLogin = prefs.getString("login", "") ?: ""
    val weekMs = 7L * 24 * 60 * 60 * 1000

    // A different login or no stored signature counts as first run, which clears pending.
    val sameUser = lastLogin == login && lastSig.isNotEmpty()
    val mustRemember = !sameUser
    // On a first run lastAt defaults to 0, so the check passes.
    val staleEnough = now - lastAt >= weekMs
    // A change within a week yields NOTHING and writes nothing, so the week counts from the last
    // stored time.
    val changedRoles = sameUser && staleEnough && signature != lastSig

    val pending = when {
        mustRemember -> ConnectionState.REMEMBER_FIRST
        changedRoles -> ConnectionState.ACCESS_CHANGED
        else -> ConnectionState.NOTHING
    }

    prefs.edit().apply {
        when (pending) {
            ConnectionState.NOTHING -> Unit
            ConnectionState.REMEMBER_FIRST -> {
                putString("sig", signature)
                putString("login", login)
                putLong("at", now)
                putBoolean("pending", false)
            }
            ConnectionState.ACCESS_CHANGED -> {
                putString("sig", signature)
                putLong("at", now)
                putBoolean("pending", true)
            }
        }
    }.apply()
}

/**
 * Unknown role ids, including the custom profile's, fall back to "My setup".
 */
fun roleLabel(p: RoleProfile): String = when (p.role) {
    "sales_rep" -> "Sales"
    "sales_manager" -> "Sales manager"
    "purchase" -> "Purchase"
    "project" -> "Projects"
    "field_service" -> "Field service"
    "warehouse" -> "Warehouse"
    "accountant" -> "Accounting"
    "marketing" -> "Marketing"
    "support" -> "Support"
    "recruiter" -> "Recruiting"
    "owner" -> "Everything"
    else -> "My setup"
}
