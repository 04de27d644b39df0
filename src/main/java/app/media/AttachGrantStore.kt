/*
 * Persists the FolderEntry list as one JSON array string under a single PrefStore key; save
 * overwrites the whole array, and removeGrant loads, drops matching URIs and saves the rest.
 */
package app.media

import org.json.JSONArray
import org.json.JSONObject
import outbox.PrefStore

class AttachGrantStore(private val kv: PrefStore) {
  private val prefsKey = "attach_grants"

  fun removeGrant(uri: String) {
    save(load().filterNot { it.uri == uri })
  }

  /**
   * Any parse failure, such as corrupt stored JSON or a missing uri, yields an empty list rather
   * than an exception.
   */
  fun load(): List<FolderEntry> = runCatching {
    val arr = JSONArray(kv.getString(prefsKey, "[]"))
    (0 until arr.length()).map { val o = arr.getJSONObject(it)
      FolderEntry(
        uri = o.getString("uri"),
        kind = runCatching {
          // An unknown or missing kind falls back to FOLDER.
          MediaSource.valueOf(o.optString("kind"))
        }.getOrDefault(MediaSource.FOLDER),
        label = o.optString("label"),
        addedAt = o.optLong("at")) }
  }.getOrDefault(emptyList())

  fun save(grants: List<FolderEntry>) {
    kv.putString(prefsKey, JSONArray().also { arr -> grants.forEach { g ->
      arr.put(JSONObject()
        .put("uri", g.uri)
        .put("kind", g.kind.name)
        .put("label", g.label)
        .put("at", g.addedAt)) } }.toString())
  }
}
