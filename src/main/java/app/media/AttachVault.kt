package app.media

import android.content.Context
import app.ui.PayloadHolder
import outbox.HistoryStore
import outbox.PrefStore
import outbox.SharedPreferencesStore
import java.io.File

// Private internal vault for persisted attachments, kept under filesDir.
object AttachVault {

  lateinit var app: Context
  /**
   * Lazy so PrefStore is built only after init has set app; reading prefs before init fails on the
   * unset lateinit.
   */
  private val prefsLazy = lazy<PrefStore> { SharedPreferencesStore(app, "attach_settings") }
  private val storeLazy = lazy { PersistedGrants(app, AttachGrantStore(prefs)) }
  val prefs: PrefStore get() = prefsLazy.value
  // The folder reader, built on first use (as ServiceFactory kind 16 builds it).
  val shareLazy = lazy { DocumentFolderReader(app) }
  val store: PersistedGrants get() = storeLazy.value
  private var initialized = false

  // "attach" prefs keys.
  const val KEY_ALLOW_AUDIO = "allow_audio"
  const val KEY_SHARE_MODE = "share_mode"

  fun init(ctx: Context) {
    // Only the first call takes effect. The application context is kept so no Activity is held by
    // this object.
    if (!initialized) { app = ctx.applicationContext; initialized = true }
  }

  @JvmStatic fun isAudioAllowed(): Boolean = prefs.getBoolean(KEY_ALLOW_AUDIO, false)

  // How a dropped/shared file is handled; falls back to ASK when the stored value is unreadable.
  fun shareMode(): ShareMode =
    runCatching { ShareMode.valueOf(prefs.getString(KEY_SHARE_MODE, "ASK")) }.getOrDefault(ShareMode.ASK)

  fun delete(key: String) {
    val name = safeName(key)
    // safeName can strip a key down to empty, and File(vaultDir(), "") is the vault folder itself,
    // so deleting it would wipe every entry.
    if (name.isNotEmpty()) {
      runCatching { File(vaultDir(), name).deleteRecursively() }
    }
  }

  // Removes the entry folders that the history store reports as stale, sparing [keep].
  fun prune(keep: LinkedHashSet<String>) {
    runCatching {
      // listFiles is null when the folder doesn't exist yet. All I/O and store failures are
      // swallowed here.
      val dirs = vaultDir().listFiles() ?: return@runCatching
      val ages = dirs.filter { it.isDirectory }.associateTo(LinkedHashMap()) { it.name to it.lastModified() }
      // Keep keys go through safeName so they match the folder names on disk.
      val keepNames = keep.map { safeName(it) }.toSet()
      for (name in HistoryStore.findStaleKeys(ages, keepNames, System.currentTimeMillis())) {
        File(vaultDir(), name).deleteRecursively()
      }
    }
  }

  fun fileFor(key: String): PayloadHolder = PayloadHolder(File(vaultDir(), safeName(key)), HistoryStore(4))

  // Keeps letters, digits, '-' and '_', capped at 40 chars.
  fun safeName(key: String): String =
    key.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(40)

  fun vaultDir(): File = File(File(File(app.filesDir, "wpe"), "attach"), "vault")

  /** The settings store, written by the share-mode radios. */
  fun editor(): PrefStore = prefs

  /** The granted folders and the resolver that holds their permissions. */
  fun folders(): PersistedGrants = store

  /** How many files the vault holds. */
  fun count(): Int = vaultDir().listFiles()?.size ?: 0
}
