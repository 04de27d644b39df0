/*
 * Turns the stored workspace profile JSON into a WorkspaceState. It reads up to eight workspaces,
 * each with its roles, shortcuts (built by parseSetup), home section order and filtered model and
 * role lists. It then chooses the active workspace and the label language. Every list is capped
 * and filtered, so bad entries shrink the state or take defaults.
 */
package app.activity

import app.shortcut2.HomeSection
import app.shortcut2.Workspace
import app.shortcut2.WorkspaceState
import app.menu2.ModelRegistry
import app.shortcut2.Shortcut
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern

/** Parse the stored workspace profile; invalid entries are dropped and missing values defaulted. */
internal fun parseProfile(o: JSONObject?): WorkspaceState {
    // A null profile gives no workspaces, an empty active id and English labels.
    if (o == null) return WorkspaceState(emptyList(), "", false, false, "", "en")
    val workspaces = o.optJSONArray("w")?.let { a ->
        (0 until minOf(a.length(), 8)).mapNotNull { i ->
            val w = a.optJSONObject(i) ?: return@mapNotNull null
            // A workspace without a valid id is skipped. After parsing, duplicate ids keep only
            // the first workspace.
            val id = w.getStringField("id").takeIf { it matches Workspace.TOKEN_PATTERN } ?: return@mapNotNull null
            val name = sanitizeText(w.getStringField("n")).take(32).ifEmpty { "My setup" }
            // At most 60 shortcut entries are read. Entries that parseSetup rejects are dropped,
            // and repeated shortcut ids keep the first.
            val shortcuts = w.optJSONArray("s")?.let { sa ->
                (0 until minOf(sa.length(), 60)).mapNotNull { parseSetup(sa.optJSONObject(it)) }
                    .distinctBy { it.id }
            }.orEmpty()
            // Listed sections come first in their stored order, with unknown codes and repeats
            // removed. Sections missing from the list are appended. For example, stored [b] with
            // allSections [a, b, c] gives [b, a, c].
            val homeOrder = w.optJSONArray("ho")?.let { ha ->
                (0 until ha.length()).mapNotNull { i ->
                    val code = ha.optString(i)
                    HomeSection.values().firstOrNull { it.code == code }
                }.distinct()
            }.orEmpty().let { given -> given + HomeSection.allSections.filter { it !in given } }
            // bc defaults to 5 and is clamped to 1..12. The role, find-first model and plan focus
            // lists are capped at 12, 20 and 5 entries.
            Workspace(
                id, name,
                parseArray(w.optJSONArray("r"), 12) { ROLE_ID.matches(it) },
                shortcuts,
                w.optInt("bc", 5).coerceIn(1, 12),
                homeOrder,
                parseArray(w.optJSONArray("ff"), 20) { Shortcut.DOTTED_ID_PATTERN.matches(it) && !ModelRegistry.isHiddenModel(it) },
                parseArray(w.optJSONArray("pf"), 5) { it in Workspace.KNOWN_ROLES },
            )
        }.distinctBy { it.id }
    }.orEmpty()
    // The label language must be two or three lowercase letters, otherwise it is en.
    val langRe = Pattern.compile("^[a-z]{2,3}$")
    // The active id must match a surviving workspace. Otherwise it is the first workspace's id, or
    // empty when none survived.
    return WorkspaceState(
        workspaces = workspaces,
        activeId = o.getStringField("a").takeIf { a -> workspaces.any { it.id == a } }
            ?: workspaces.firstOrNull()?.id.orEmpty(),
        roleAsked = o.optBoolean("ra"),
        suggestionDismissed = o.optBoolean("sd"),
        roleAuto = o.getStringField("au").take(40),
        labelLang = o.getStringField("ll").takeIf { langRe.matcher(it).matches() } ?: "en",
    )
}

/** Role ids: 1 to 32 lowercase letters or underscores (as an imported workspace's roles). */
private val ROLE_ID = Regex("^[a-z_]{1,32}$")

/** The first [max] strings of [a] that [keep] accepts (roles, find-first models, plan focus). */
private fun parseArray(a: JSONArray?, max: Int, keep: (String) -> Boolean): List<String> =
    if (a == null) emptyList() else (0 until minOf(a.length(), max)).map { a.optString(it) }.filter(keep)
