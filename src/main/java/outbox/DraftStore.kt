package outbox

import app.ui.PayloadHolder
import app.util.JsonValues
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local drafts, kept as a JSON array in drafts.json, with each draft's screenshot
 * stored as a JPEG in draft_shots. Drafts not updated for 14 days expire on load,
 * and at most 30 drafts are kept.
 */
class DraftStore(dataDir: File) {
  private val store =
      PayloadHolder(File(dataDir, "drafts.json"), HistoryStore.PLAIN_MODE)
  private val shotDir = File(dataDir, "draft_shots")
  val lock = Any()

  init { shotDir.mkdirs() }

  /**
   * Removal listener, invoked under the lock once a mutation has been persisted, with the
   * removed draft (deleted, expired, or dropped by the 30-row cap) and the remaining draft list.
   */
  @Volatile
  var onDraftsRemoved: ((DraftData, List<DraftData>) -> Unit)? = null

  /** The non-blank `_ak` session keys of all drafts. */
  fun sessionKeys(): Set<String> = synchronized(lock) {
    loadDrafts().mapNotNull { (it.extras["_ak"] as? String)?.takeIf(String::isNotBlank) }.toSet()
  }

  /** Saves [d] as the auto-draft of [sessionKey]; its id is built from the key's letters and digits. */
  fun saveAutoDraft(sessionKey: String, d: DraftData, shot: ByteArray?): DraftData? =
      saveDraft(d.copy(id = "auto-" + sessionKey.filter { it.isLetterOrDigit() }.take(24), auto = true), shot)

  /** Deletes the auto-draft of [sessionKey]. */
  fun deleteAutoDraft(sessionKey: String) {
    deleteDraft("auto-" + sessionKey.filter { it.isLetterOrDigit() }.take(24))
  }

  /** Deletes the draft [id] together with its screenshot. */
  fun deleteDraft(id: String) {
    synchronized(lock) {
      val drafts = loadDrafts()
      val removed = drafts.filter { it.id == id }
      // The file is rewritten only if a row matched, but the JPEG is deleted either way.
      if (drafts.removeAll { it.id == id }) writeDrafts(drafts)
      shotFile(id).delete()
      removed.forEach { onDraftsRemoved?.invoke(it, drafts) }
    }
  }

  /**
   * Saves [d] (a blank id gets a fresh random one) with an optional screenshot; returns the
   * stored row, or null when the draft has no meaningful content.
   */
  fun saveDraft(d: DraftData, shot: ByteArray?): DraftData? = synchronized(lock) {
    if (!d.hasMeaningfulContent()) return null
    val existing = loadDrafts()
    val now = System.currentTimeMillis()
    // A blank id never matches a stored row here, so a new draft always gets a fresh createdAt,
    // while an update keeps its original one.
    val prev = existing.firstOrNull { it.id == d.id && d.id.isNotEmpty() }
    val id = d.id.ifEmpty { "d" + DraftUtils.randomHex(10) }
    // Screenshots up to 1,500,000 bytes are written. A larger one deletes any earlier JPEG, and a
    // null shot keeps the previous flag.
    val hasShot = when {
      shot != null && shot.size <= 1_500_000 -> { shotFile(id).writeBytes(shot); true }
      shot != null -> { shotFile(id).delete(); false }   // too large -> text-only draft
      else -> prev?.hasScreenshot ?: false
    }
    val row = d.copy(id = id, createdAt = prev?.createdAt ?: now, updatedAt = now,
      hasScreenshot = hasShot)
    // Removing before appending makes the saved row replace its old copy and sit last in the list.
    existing.removeAll { it.id == id }; existing += row
    // Cap 30 by recency: trim the oldest and drop their JPEGs.
    val dropped = mutableListOf<DraftData>()
    while (existing.size > 30) {
      // Ties on updatedAt keep list order, so the earlier-listed row is dropped first.
      val oldest = existing.sortedBy { it.updatedAt }.first()
      existing -= oldest
      shotFile(oldest.id).delete()
      dropped += oldest
    }
    writeDrafts(existing)
    // Listeners run only after the trimmed list is written, so they see persisted state.
    dropped.forEach { onDraftsRemoved?.invoke(it, existing) }
    row
  }
  /**
   * Loads all drafts, skipping unreadable rows. Drafts not updated within the last 14 days
   * are dropped together with their screenshots, and each removal is reported to
   * [onDraftsRemoved].
   */
  fun loadDrafts(): MutableList<DraftData> {
    val arr = store.readJsonArray()
    // Rows missing id or type are skipped. They disappear from the file the next time an expiry
    // rewrites it.
    val parsed = (0 until arr.length()).mapNotNull { runCatching { arr.getJSONObject(it).toDraft() }.getOrNull() }
    // 14 days is 1,209,600,000 ms. A row exactly at the cutoff is kept.
    val cutoff = System.currentTimeMillis() - 14 * 86_400_000L
    val fresh = parsed.filter { it.updatedAt >= cutoff }.toMutableList()
    if (fresh.size != parsed.size) {
      val gone = parsed.filter { it !in fresh }
      gone.forEach { shotFile(it.id).delete() }
      writeDrafts(fresh)
      gone.forEach { onDraftsRemoved?.invoke(it, fresh) }
    }
    return fresh.toMutableList()
  }
  fun writeDrafts(drafts: List<DraftData>) {
    val out = JSONArray()
    drafts.forEach { d -> out.put(JSONObject().put("id", d.id).put("type", d.typeId)
      .put("values", JSONObject().apply { d.values.forEach { (k, v) -> put(k, JsonValues.toJson(v)) } })
      .put("extras", JSONObject(d.extras)).put("text", d.captureText).put("src", d.sourceLabel)
      .put("cap", d.capturedAt).put("plan", d.planId).put("shot", d.attachShot)
      .put("created", d.createdAt).put("updated", d.updatedAt).put("auto", d.auto)
      .put("hasShot", d.hasScreenshot)) }
    store.writeFileText(out.toString())
  }
  /**
   * Only letters, digits, '-' and '_' survive, which keeps the file inside draft_shots. Ids that
   * differ only in other characters share one JPEG.
   */
  fun shotFile(id: String): File =
      File(shotDir, id.filter { it.isLetterOrDigit() || it == '-' || it == '_' } + ".jpg")

  /** Reads one stored draft row. */
  private fun JSONObject.toDraft(): DraftData {
    val extras = LinkedHashMap<String, String>()
    optJSONObject("extras")?.let { ex -> ex.keys().forEach { k -> extras[k] = ex.optString(k) } }
    val id = getString("id")
    val typeId = getString("type")
    val values = optJSONObject("values")?.let { v ->
      LinkedHashMap<String, Any?>().apply { v.keys().forEach { k -> put(k, JsonValues.fromJson(v.get(k))) } }
    } ?: emptyMap()
    // A missing "shot" defaults to true. Other missing fields become 0, empty or false.
    return DraftData(id, typeId, values, extras, optString("text"), optString("src"),
      optLong("cap"), optString("plan"), optBoolean("shot", true), optLong("created"),
      optLong("updated"), optBoolean("auto"), optBoolean("hasShot"))
  }
}
