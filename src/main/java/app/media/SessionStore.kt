/*
 * Saves a capture session as one JSON metadata file plus one base64 blob file per screen and per
 * attachment with bytes, all in one directory, and rebuilds the session in loadSession. save
 * writes any missing blobs first, then session.json, then deletes every file in the directory that
 * the current session does not name. loadSession wipes the directory when the JSON cannot be
 * parsed, its "touched" time is older than maxAge, or any required field or blob is missing. save,
 * deleteAll and loadSession all hold the same lock, so they never interleave on one store.
 */
package app.media

import app.ui.PayloadHolder
import org.json.JSONArray
import org.json.JSONObject
import outbox.HistoryStore
import outbox.TextCodec
import java.io.File
import java.util.Base64

/**
 * Persists an active capture session to disk.
 *
 * Layout under dir/:
 *   session.json         metadata + text + attachment metadata (no blobs)
 *   s_<screenId>.bin     base64 screen blob
 *   f_<attachId>.bin     base64 attached-file bytes (only for attachments that carry bytes)
 *
 * Expiry is enforced by [loadSession].
 */
class SessionStore(
    private val dir: File,
    private val mode: TextCodec = HistoryStore.KEY_MODE,
    private val maxAge: Long = 24 * 60 * 60 * 1000L,
) {

    /**
     * Metadata and blobs are both read and written through PayloadHolder with the same mode.
     */
    private val sessionFile = PayloadHolder(File(dir, "session.json"), mode)

    private val lock = Any()

    init { dir.mkdirs() }

    private fun blobFile(prefix: String, id: String): PayloadHolder {
        // Only letters, digits, '-' and '_' survive, so an id like "a/b.c" maps to "abc" and
        // cannot leave dir.
        val safe = id.filter { ch -> ch.isLetterOrDigit() || ch == '-' || ch == '_' }
        return PayloadHolder(File(dir, "$prefix$safe.bin"), mode)
    }

    /** Write the live session to disk, replacing anything previously stored. */
    fun save(session: CaptureSession): Unit = synchronized(lock) {
        // An empty session leaves nothing on disk, so a later load finds no session to restore.
        if (session.isEmpty()) {
            deleteAll()
            return@synchronized
        }

        val screens = session.screens()
        val files = session.files

        // Blobs first — only write ones that aren't already on disk.
        for (s in screens) {
            val blob = blobFile("s_", s.id)
            val name = "s_${s.id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }}.bin"
            // This is the same sanitised name that blobFile builds, so a blob already on disk for
            // an id is never rewritten.
            if (!File(dir, name).exists()) {
                blob.writeFileText(Base64.getEncoder().encodeToString(s.jpeg))
            }
        }
        for (a in files) {
            // Attachments without data get no blob, and their "bytes" flag tells loadSession not
            // to look for one.
            if (a.data == null) continue
            val name = "f_${a.id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }}.bin"
            if (!File(dir, name).exists()) {
                blobFile("f_", a.id).writeFileText(Base64.getEncoder().encodeToString(a.data))
            }
        }

        val json = JSONObject().apply {
            put("id", session.id)
            put("plan", session.sessionTag)
            // loadSession reads these exact keys back, so a key renamed here must also be renamed
            // there.
            put("started", session.saving)
            put("created", session.createdAt)
            put("touched", session.updatedAt)
            put("scroll", session.scrollDirection.name)
            put("screens", JSONArray().apply {
                for (s in screens) {
                    put(
                        JSONObject()
                            .put("id", s.id)
                            .put("at", s.timestamp)
                            .put("text", s.text)
                            .put("sha", s.sha256)
                            .put("ocr", s.isDeleted),
                    )
                }
            })
            put("files", JSONArray().apply {
                for (a in files) {
                    put(
                        JSONObject()
                            .put("id", a.id)
                            .put("name", a.name)
                            .put("mime", a.mime)
                            .put("size", a.size)
                            .put("src", a.source.name)
                            .put("uri", a.path ?: JSONObject.NULL)
                            .put("mod", a.modifiedAt)
                            .put("added", a.createdAt)
                            .put("sha", a.hash ?: JSONObject.NULL)
                            .put("bytes", a.data != null),
                    )
                }
            })
            // The copy is taken under the session's own lock, so the list cannot change while it
            // is serialised.
            put("texts", JSONArray(synchronized(session.lock) { session.pendingFiles.toList() }))
        }
        // Metadata is written after the blobs, so a session.json written here only names blobs
        // that were written before it.
        sessionFile.writeFileText(json.toString())

        // Prune orphaned blobs (screens/files removed from the session).
        val keep = buildSet {
            // These names must follow the blobFile formula exactly, or blobs the session still
            // uses would be pruned below.
            addAll(screens.map { s -> "s_${s.id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }}.bin" })
            addAll(files.filter { it.data != null }.map { "f_${it.id.filter { c -> c.isLetterOrDigit() || c == '-' || c == '_' }}.bin" })
            add("session.json")
        }
        // Subdirectories are skipped, and if listFiles returns null nothing is pruned.
        dir.listFiles()?.filter { it.isFile && it.name !in keep }?.forEach { it.delete() }
    }

    fun deleteAll(): Unit = synchronized(lock) {
        // Only direct entries are removed, and a null listing deletes nothing.
        dir.listFiles()?.forEach { it.delete() }
    }

    companion object {
        fun loadSession(store: SessionStore): CaptureSession? {
            // As a companion member, this reads the store's private file, dir and lock.
            return synchronized(store.lock) {
                val text = store.sessionFile.readFileText()
                // Malformed JSON becomes null here instead of throwing.
                val json = text?.let { runCatching { JSONObject(it) }.getOrNull() }
                if (json == null) {
                    // Unreadable store — remove whatever is left of it.
                    if (File(store.dir, "session.json").exists()) store.deleteAll()
                    return@synchronized null
                }
                // With the default maxAge of 86,400,000 ms, a session touched 25 hours ago gives
                // 90,000,000 > maxAge and is wiped. A missing "touched" reads as 0, so that
                // session is always expired.
                if (System.currentTimeMillis() - json.optLong("touched") > store.maxAge) {
                    store.deleteAll()
                    return@synchronized null
                }
                try {
                    val screens = ArrayList<MediaItem>()
                    val arr = json.getJSONArray("screens")
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // error throws an IllegalStateException, which the catch below turns into
                        // a full wipe and a null result.
                        val blobText = store.blobFile("s_", o.getString("id")).readFileText()
                            ?: error("screen blob")
                        screens += MediaItem(
                            id = o.getString("id"),
                            timestamp = o.optLong("at"),
                            text = o.optString("text"),
                            jpeg = Base64.getDecoder().decode(blobText),
                            sha256 = o.getString("sha"),
                            isDeleted = o.optBoolean("ocr"),
                        )
                    }
                    val files = ArrayList<PendingAttachment>()
                    val fa = json.getJSONArray("files")
                    for (i in 0 until fa.length()) {
                        val o = fa.getJSONObject(i)
                        // A blob file is required only when the session was saved with "bytes"
                        // true.
                        val bytes = if (o.optBoolean("bytes"))
                            Base64.getDecoder().decode(
                                store.blobFile("f_", o.getString("id")).readFileText() ?: error("file blob"),
                            )
                        else null
                        // An unknown "src" name falls back to PickKind.PICKED instead of failing
                        // the load.
                        files += PendingAttachment(
                            id = o.getString("id"),
                            name = o.optString("name"),
                            mime = o.optString("mime"),
                            size = o.optLong("size"),
                            source = runCatching { PickKind.valueOf(o.optString("src")) }.getOrDefault(PickKind.PICKED),
                            path = if (o.isNull("uri")) null else o.optString("uri"),
                            data = bytes,
                            modifiedAt = o.optLong("mod"),
                            createdAt = o.optLong("added"),
                            hash = if (o.isNull("sha")) null else o.optString("sha"),
                        )
                    }
                    // A missing "texts" array makes the !! throw, which the catch below treats as
                    // corruption.
                    val texts = (0 until json.optJSONArray("texts")!!.length()).map { json.getJSONArray("texts").getString(it) }
                    CaptureSession(json.getString("id")).apply {
                        // An unknown scroll name falls back to ScrollDirection.AUTO.
                        restore(screens, files, texts, json.getString("plan"), json.optBoolean("started"), json.optLong("created"), runCatching { ScrollDirection.valueOf(json.optString("scroll")) }.getOrDefault(ScrollDirection.AUTO))
                        // updatedAt is set after restore, so the session keeps the stored touched
                        // time.
                        updatedAt = json.optLong("touched")
                    }
                } catch (e: Exception) {
                    // Corrupt or partially-written store — discard it rather than crash.
                    store.deleteAll()
                    // Corruption always ends with nothing on disk and a null session.
                    null
                }
            }
        }
    }
}
