package app.ui

import outbox.TextCodec
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** A file-backed text store whose contents are sealed before writing and unsealed after reading. */
class ConnectionStore(
    private val file: File,
    private val mode: TextCodec,
) {
    init { file.parentFile?.mkdirs() }

    /**
     * Missing or malformed content yields an empty object rather than throwing.
     */
    fun readJsonObject(): JSONObject = runCatching { JSONObject(readFileText() ?: "") }.getOrElse { JSONObject() }

    /** Keeps a toggle's new state in the stored object ([source] is not used). */
    fun dispatch(source: Any?, change: ToggleChanged) = writeFileText(readJsonObject().put(change.key, change.enabled).toString())

    fun readJsonArray(): JSONArray = runCatching { JSONArray(readFileText() ?: "") }.getOrElse { JSONArray() }

    @Synchronized
    fun readFileText(): String? {
        if (!file.exists()) return null
        val stored = runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
        // Empty files, unseal failures and empty plaintext all read as null.
        return stored?.takeIf { it.isNotEmpty() }?.let { runCatching { mode.encode(it) }.getOrNull() }?.takeIf { it.isNotEmpty() }
    }

    /** Writes through a temp file and a rename; falls back to writing the file directly. */
    @Synchronized
    fun writeFileText(text: String) {
        val transform = mode.decode(text)
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(transform, Charsets.UTF_8)
        if (!temp.renameTo(file)) {
            // Rename can fail while the target exists, so delete it and retry; the last resort
            // writes in place and is no longer atomic.
            file.delete(); if (!temp.renameTo(file)) {
                file.writeText(mode.decode(text), Charsets.UTF_8); temp.delete()
            }
        }
    }

    @Synchronized
    fun deleteFile() {
        file.delete()
    }
}
