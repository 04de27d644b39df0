/*
 * Migrates an account's cached data into its company scope in a single pass, and `target` picks
 * the cache: 0 rewrites the snapshot cache's entry list, any other value renames top-level keys in
 * the card cache's JSON store. Each branch holds that cache's lock across the whole
 * read-modify-write, so no other holder of the lock can interleave. A null cache yields 0.
 */
package app.company

import app.data.MigrationKeys
import app.odoo.sync.ScopedEntry

/**
 * Moves cached data from an account's scope to its company scope ([ScopeHelper.scopeKey]).
 * Target 0 moves snapshot entries; any other target moves card cache blocks and their
 * `|all` blocks. Returns how many entries were moved. An entry that already exists under
 * the company scope is never overwritten.
 */
internal class ScopeRenameTask(
    val store: MigrationKeys,
    val caches: MigrationStores,
    val activeCompany: Int,
    val target: Int,
) : () -> Int {
    override fun invoke(): Int = when (target) {
        0 -> {
            val slot = store.accountKey
            val cache = caches.snapshotCache
            var moved = 0
            if (cache != null) {
                    val newScope = ScopeHelper.scopeKey(activeCompany, slot)
                    synchronized(cache.lock) {
                        // With activeCompany 0 or less, scopeKey returns the account unchanged, so
                        // there is nothing to move; account "a" with company 3 gives "a|c3".
                        if (slot == newScope) return@synchronized
                        val current = cache.loadEntries()
                        val remaining = ArrayList<ScopedEntry>()
                        for (entry in current) {
                            if (entry.scope != slot) {
                                remaining.add(entry)
                            } else {
                                // The check scans the original list, so an entry whose label is
                                // already taken under the company scope stays under the account
                                // scope unchanged.
                                val collides =
                                    current.any { it.scope == newScope && it.label == entry.label }
                                if (collides) {
                                    remaining.add(entry)
                                } else {
                                    remaining.add(
                                        ScopedEntry(
                                            newScope,
                                            entry.label,
                                            entry.stamp,
                                            entry.payload,
                                        ),
                                    )
                                    moved++
                                }
                            }
                        }
                        // The list is saved only when something moved; the in-memory entries are
                        // replaced first so that code holding the lock sees the same list that is
                        // saved.
                        if (moved > 0) {
                            cache.entries = remaining
                            cache.saveEntries(remaining)
                        }
                    }
            }
            moved
        }
        else -> {
            val slot = store.accountKey
            val cache = caches.cardCache
            var moved = 0
            if (cache != null) {
                    val newScope = ScopeHelper.scopeKey(activeCompany, slot)
                    synchronized(cache.lock) {
                        if (slot == newScope) return@synchronized
                        val root = cache.store.readJsonObject()
                        // Each account block has a companion "|all" block, and both are renamed in
                        // the same pass.
                        val pairs = listOf(slot to newScope, "$slot|all" to "$newScope|all")
                        for ((oldKey, newKey) in pairs) {
                            val block = root.optJSONObject(oldKey) ?: continue
                            // A block already stored under the company key is kept, and the
                            // account block is removed either way.
                            if (!root.has(newKey)) {
                                root.put(newKey, block)
                                moved++
                            }
                            root.remove(oldKey)
                        }
                        // The file is rewritten only when at least one block moved.
                        if (moved > 0) cache.store.writeFileText(root.toString())
                    }
            }
            moved
        }
    }
}
