/*
 * Loads a model's ViewBundle as a no-argument function. Mode 0 tries AccessibilityHelper first,
 * then a FileCache payload whose timestamp is below 24 hours in milliseconds and whose tag matches
 * the current profile, and finally fetchViewBundle. Any other mode refetches, caches and returns
 * Unit.
 */
package app.domain2

import app.cache.FileCache

internal class ViewLoader(
    private val client: OdooFormClient,
    private val model: String,
    private val mode: Int
) : () -> Any {
    override fun invoke(): Any {
        if (mode != 0) {
            client.fetchViewBundle(model, cache = true)
            return Unit
        }
        return AccessibilityHelper.get(client.cacheKey(model)) ?: run {
            val disk = FileCache.read(client.client.cacheNamespace(), "views", model)
            // A payload tagged for another profile, or one that fails to parse, is invalidated and
            // the view is fetched from the server.
            if (disk != null && disk.timestamp < 24 * 60 * 60 * 1000L) {
                // Cached payloads are tagged with the profile they were fetched for.
                if (disk.json.optString("oqc_profile") == client.client.profile.id) {
                    val memory = try {
                        client.parseViewBundle(model, disk.json)
                    } catch (error: Exception) {
                        FileCache.invalidate(client.client.cacheNamespace(), model)
                        return@run null
                    }
                    AccessibilityHelper.put(client.cacheKey(model), memory)
                    // When disk.timestamp exceeds ten minutes in milliseconds, the parsed bundle
                    // is still returned and a mode-1 loader is handed to FileCache.prefetch to
                    // refetch it.
                    if (disk.timestamp > (10 * 60) * 1000) {
                        FileCache.prefetch(client.client.cacheNamespace(), "views", model, ViewLoader(client, model, 1))
                    }
                    memory
                } else {
                    FileCache.invalidate(client.client.cacheNamespace(), model)
                    null
                }
            } else {
                null
            }
        } ?: client.fetchViewBundle(model, cache = true)
    }
}
