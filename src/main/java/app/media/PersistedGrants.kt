package app.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

/**
 * The folders the user granted: the saved [registry] and the [resolver] that holds Android's
 * persisted read permissions for them.
 */
class PersistedGrants(ctx: Context, val registry: AttachGrantStore) {
  val resolver: ContentResolver = ctx.contentResolver

  /** The saved grants, in the order they were saved. */
  val entries: List<FolderEntry> get() = registry.load()

  /** The saved grants Android still holds a read permission for. */
  fun folders(): List<FolderEntry> {
    val held = resolver.persistedUriPermissions.filter { it.isReadPermission }.map { it.uri.toString() }.toSet()
    return entries.filter { it.uri in held }
  }

  /** Forgets every saved folder and releases Android's grant on each ("Forget all"). */
  fun reset() {
    for (entry in entries) runCatching { resolver.releasePersistableUriPermission(Uri.parse(entry.uri), 1) }
    registry.save(emptyList())
  }
}
