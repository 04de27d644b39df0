/*
 * Holds one catalog snapshot of entries, apps, note chunks and group flags, with lookups that
 * resolve an id or model name to an entry and a toJson that writes everything under short keys.
 * Lookups scan entries in list order, so with duplicates the first match wins.
 */
package app.menu2

import org.json.JSONArray
import org.json.JSONObject

/**
 * The model list with its apps, notes and groups, serialisable to JSON.
 */
class ModelCatalog(
  val identity: String,
  val major: Int,
  val timestamp: Long,
  val entries: List<CatalogEntry>,
  val apps: List<CatalogApp>,
  val notes: List<Chunk>,
  val groups: Map<String, Boolean>,
) {
  companion object {
    /** The usable entries that are not configuration models. */
    fun visibleEntries(catalog: ModelCatalog): List<CatalogEntry> =
      catalog.entries.filter { it.isUsable && !it.config }
  }

  fun findById(id: String): CatalogEntry? = entries.firstOrNull { it.id == id }

  /**
   * Resolves an id, else a model name, to a usable entry, preferring non-config entries.
   * Returns null when nothing usable matches.
   */
  fun findVisibleByRef(ref: String): CatalogEntry? {
    // An id match that is not usable is skipped, and the ref is then tried as a model name instead
    // of returning null.
    findById(ref)?.takeIf { it.isUsable }?.let { return it }
    // A usable non-config entry for the model beats a config one wherever each sits in the list; a
    // config entry is returned only when no other usable one exists.
    return entries.firstOrNull { it.model == ref && it.isUsable && !it.config }
      ?: entries.firstOrNull { it.model == ref && it.isUsable }
  }

  /** Serialises compactly for storage. */
  fun toJson(): JSONObject {
    val root = JSONObject().put("v", 1).put("identity", identity).put("major", major).put("at", timestamp)
    val arr = JSONArray()
    for (e in entries) {
      // Null blockedReason and typeId are written as "" so those keys are always present.
      val o = JSONObject().put("id", e.id).put("m", e.model).put("lb", e.label).put("ak", e.appKey)
        .put("an", e.appName).put("ic", e.icon).put("co", e.colour)
        .put("df", JSONObject().also { d -> e.defaults.forEach { (k, v) -> d.put(k, v) } })
        .put("mp", e.menuPath).put("mi", e.menuId).put("mx", e.menuXmlid).put("ai", e.actionId)
        .put("cc", e.canCreate).put("br", e.blockedReason ?: "").put("hf", e.hasForm).put("cf", e.config)
        .put("ti", e.typeId ?: "").put("bi", e.builtin)
      // The "d" object is added only when details exist, with a null titleKey or notesField
      // written as "".
      e.details?.let { d ->
        o.put("d", JSONObject().put("t", d.titleKey ?: "").put("n", d.notesField ?: "").put("nt", d.notesType)
          .put("l", JSONArray(d.lineFields)).put("ru", JSONArray(d.requiredUnsupported))
          .put("c", d.hasChatter).put("fc", d.fieldCount))
      }
      arr.put(o)
    }
    root.put("entries", arr)
    val appArr = JSONArray()
    for (a in apps) appArr.put(
      JSONObject().put("k", a.key).put("n", a.name).put("m", a.module).put("o", a.order)
        .put("mi", a.menuId).put("ai", a.actionId)
    )
    root.put("apps", appArr)
    val hubArr = JSONArray()
    // Only each chunk's name is stored.
    for (h in notes) hubArr.put(h.name)
    root.put("notes", hubArr)
    val gObj = JSONObject()
    for ((k, v) in groups) gObj.put(k, v)
    root.put("groups", gObj)
    return root
  }

}
