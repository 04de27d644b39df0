package app.menu2

import org.json.JSONArray
import org.json.JSONObject

/**
 * The record types ([entries]) and apps of one Odoo login ([identity]), read at [fetchedAt] from a
 * server of major version [major], with the [chunks] noted on the way and the group [permissions].
 * Stored as JSON under its identity; app.activity's parse reads it back.
 */
data class MenuSnapshot(
    val identity: String,
    val major: Int,
    val fetchedAt: Long,
    val entries: List<CatalogEntry>,
    val apps: List<CatalogApp>,
    val chunks: List<Chunk>,
    val permissions: Map<String, Boolean>,
) {
    val id: String get() = identity
    val timestamp: Long get() = fetchedAt
    val notes: List<Chunk> get() = chunks
    val groups: Map<String, Boolean> get() = permissions

    /** The record types shown by default: all but the configuration ones. */
    val visibleEntries: List<CatalogEntry> get() = entries.filter { !it.config }

    fun findById(id: String): CatalogEntry? = entries.firstOrNull { it.id == id }

    /** The usable visible entry of id [ref], else of its model (a "~variant" cut off), as the shortcuts' fallback matches. */
    fun findVisibleByRef(ref: String): CatalogEntry? = visibleEntries.filter { it.isUsable }
        .let { v -> v.firstOrNull { it.id == ref } ?: v.firstOrNull { it.model == ref.substringBeforeLast('~') } }

    /** The keys app.activity's parse reads. */
    fun toJson(): JSONObject = JSONObject()
        .put("identity", identity)
        .put("major", major)
        .put("at", fetchedAt)
        .put("entries", JSONArray(entries.map { e ->
            JSONObject()
                .put("id", e.id).put("m", e.model).put("lb", e.label)
                .put("ak", e.appKey).put("an", e.appName).put("ic", e.icon).put("co", e.colour)
                .put("df", JSONObject(e.defaults.mapValues { it.value.toString() }))
                .put("mx", e.menuXmlid).put("ai", e.actionId).put("cc", e.canCreate)
                .put("br", e.blockedReason ?: "").put("hf", e.hasForm)
                .put("mp", e.menuPath).put("mi", e.menuId)
        }))
        .put("apps", JSONArray(apps.map { a ->
            JSONObject().put("k", a.key).put("n", a.name).put("m", a.module)
                .put("o", a.order).put("mi", a.menuId).put("ai", a.actionId)
        }))
        .put("notes", JSONArray(chunks.map { it.name }))
        .put("groups", JSONObject(permissions))

    companion object
}
