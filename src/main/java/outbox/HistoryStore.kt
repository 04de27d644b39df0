/*
 * Keeps a history list of up to 100 JSON entries, newest first, and converts text with AES-GCM
 * using one key held in the Android keystore. The companion init(dir) must run first to set the
 * history file and its PayloadHolder. addEntry and loadEntries both go through readHistoryJson,
 * which copies plain file content into the holder whenever the holder reads empty. In mode 2 text
 * passes through unchanged; in every other mode, encode goes to decryptValue and decode goes to
 * encrypt. All instances share one cached key, which is cleared after a failure so that the next
 * use reloads it.
 */
package outbox

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.ui.PayloadHolder
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class HistoryStore(val mode: Int) : TextCodec {
    /**
     * In any mode other than 2, the stored Base64 text is decrypted, and input that cannot be
     * decrypted comes back as an empty string instead of an exception.
     */
    override fun encode(value: String): String {
        return when (mode) {
            2 -> value
            else -> DECRYPTING.decryptValue(value)
        }
    }

    override fun decode(value: String): String {
        return when (mode) {
            2 -> value
            else -> {
                // Empty input stays empty, matching the empty result that decryptValue gives for
                // empty text.
                if (value.isEmpty()) {
                    ""
                } else {
                    try {
                        encrypt(value)
                    } catch (e: Exception) {
                        // Drop the cached key and retry once with a freshly loaded one.
                        cachedKey = null
                        // If this second attempt also fails, the exception is not caught and
                        // reaches the caller.
                        encrypt(value)
                    }
                }
            }
        }
    }

    @Synchronized
    fun addEntry(entry: HistoryEntry) {
        val existing = readHistoryJson()
        // The new entry goes first and at most 99 older ones follow, so the file never holds more
        // than 100; with 150 stored entries, the 51 at the end are dropped.
        val entries = JSONArray().apply {
            put(
                JSONObject()
                    .put("t", entry.time)
                    .put("type", entry.type)
                    .put("title", entry.title)
                    .put("status", entry.status)
                    .put("url", entry.url)
                    .put("detail", entry.detail)
                    .put("co", entry.co)
            )
        }
        val limit = minOf(existing.length(), 99)
        for (i in 0 until limit) {
            entries.put(existing.get(i))
        }
        // The whole array is rewritten on each call, and @Synchronized stops concurrent adds on
        // one instance from overwriting each other's entries.
        history.writeFileText(entries.toString())
    }

    /** [addEntry] under the save screens' name. */
    fun add(entry: HistoryEntry) = addEntry(entry)

    @Synchronized
    fun loadEntries(): ArrayList<HistoryEntry> {
        val entries = ArrayList<HistoryEntry>()
        val array = readHistoryJson()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // The opt getters give 0 or an empty string for missing fields, so an entry with
            // missing fields still loads.
            val time = item.optLong("t")
            val type = item.optString("type")
            val title = item.optString("title")
            val status = item.optString("status")
            val url = item.optString("url")
            val detail = item.optString("detail")
            val co = item.optInt("co")
            // The constructor takes co first, unlike the order of the JSON keys.
            entries += HistoryEntry(co, time, type, title, status, url, detail)
        }
        return entries
    }

    /**
     * Reads the sealed history; when it is empty, falls back to the plain-text file
     * and copies its contents into the sealed store.
     */
    @Synchronized
    fun readHistoryJson(): JSONArray {
        // Any non-empty result from the holder is returned, and the plain file is not read.
        val sealed = history.readJsonArray()
        if (sealed.length() > 0) {
            return sealed
        }
        // A missing file, unreadable text or text that is not a JSON array all give an empty
        // array, and nothing is written.
        val legacy = runCatching {
            JSONArray(historyFile.readText(Charsets.UTF_8))
        }.getOrNull() ?: return JSONArray()
        if (legacy.length() > 0) {
            // A failed copy is ignored and the plain entries are still returned, so the copy is
            // tried again on the next read while the holder stays empty.
            runCatching {
                history.writeFileText(legacy.toString())
            }
        }
        return legacy
    }

    fun decryptValue(stored: String): String {
        if (stored.isEmpty()) {
            return ""
        }

        return try {
            // Flag 2 is Base64.NO_WRAP, the same flag that encrypt uses.
            val bytes = Base64.decode(stored, 2)
            val args = arrayOf("AES/GCM/NoPadding")
            val cipher = Cipher.getInstance(args[0])
            val intKey = getCipherKey()
            val arg0 = 128
            // The first 12 bytes are the IV and the rest is ciphertext plus a 128-bit tag; a
            // 40-byte input passes 28 bytes to doFinal, which yields 12 bytes of text once the
            // 16-byte tag checks out.
            val arg4 = GCMParameterSpec(arg0, bytes, 0, 12)
            cipher.init(Cipher.DECRYPT_MODE, intKey, arg4)
            String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
        } catch (ex: Exception) {
            // Any failure, such as a bad tag or an unusable key, clears the shared key so that the
            // next call reloads it.
            cachedKey = null
            ""
        }
    }

    fun getCipherKey(): SecretKey {
        // This fast path takes no lock; because cachedKey is @Volatile, a key stored by another
        // thread is seen here.
        cachedKey?.let { return it }
        synchronized(this) {
            // The check is repeated under the lock, so a thread that waited for the lock reuses
            // the key that the first thread stored.
            cachedKey?.let { return it }
            val key = loadOrCreateKey()
            cachedKey = key
            return key
        }
    }

    companion object {

        /** The history log ([instance]) under the save screens' name. */
        @JvmStatic val shared: HistoryStore get() = instance

        val ENCRYPTING = HistoryStore(1)
        val PASSTHROUGH = HistoryStore(2)
        val DECRYPTING = HistoryStore(3)
        @JvmField val PLAIN_MODE = HistoryStore(4)
        val KEY_MODE = HistoryStore(5)
        /** The instance that reads and writes the history list. */
        val instance = PLAIN_MODE
        lateinit var historyFile: File
        private const val STALE_AFTER_MS = 600000L

        @Volatile
        var cachedKey: SecretKey? = null

        lateinit var history: PayloadHolder

        fun decrypt(value: String): String = DECRYPTING.decryptValue(value)

        fun encrypt(value: String): String {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Mode 1 is ENCRYPT_MODE; since no IV is passed in, the cipher creates a fresh one for
            // each call, and that IV is stored with the output.
            cipher.init(1, DECRYPTING.getCipherKey())
            val iv = cipher.iv
            val bytes = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // The output is the IV followed by ciphertext and tag, which is the layout
            // decryptValue reads, taking the first 12 bytes as the IV.
            val result = ByteArray(iv.size + bytes.size)
            System.arraycopy(iv, 0, result, 0, iv.size)
            System.arraycopy(bytes, 0, result, iv.size, bytes.size)
            return Base64.encodeToString(result, 2)
        }

        fun loadOrCreateKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            // An existing key under this alias is reused, so values encrypted earlier can still be
            // read.
            val entry = keyStore.getKey("oqc_secret_v1", null)
            if (entry is SecretKey) return entry
            // Otherwise a 256-bit AES key is created inside the keystore, limited to GCM without
            // padding, for both encryption and decryption.
            val keyGen = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            keyGen.init(
                KeyGenParameterSpec.Builder(
                    "oqc_secret_v1",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding")
                    .setKeySize(256)
                    .build()
            )
            return keyGen.generateKey()
        }

        fun init(dir: File) {
            // This must run before any history read or write, because the lateinit fields throw
            // until they are set.
            historyFile = File(dir, "history.json")
            history = PayloadHolder(historyFile, PLAIN_MODE)
        }

        fun findStaleKeys(
            sentAt: LinkedHashMap<String, Long>,
            currentKeys: Set<String>,
            now: Long
        ): List<String> {
            // A key is stale when it was sent at least 600000 ms ago and is not in currentKeys;
            // with now at 1,000,000, a key sent at 400,000 qualifies. The result keeps the map's
            // insertion order.
            return sentAt.filter { (key, time) ->
                now - time >= STALE_AFTER_MS && key !in currentKeys
            }.keys.toList()
        }
    }
}
