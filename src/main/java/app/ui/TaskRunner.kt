/*
 * Runs one of several small tasks chosen by kind, reading target and arg differently for each.
 * Kind 0 toggles a type in a calendar options set and refreshes the lists. Kinds 1 to 3 report
 * whether arg is checked or selected in a chip group, segmented control or tab strip. Kind 4
 * copies version-1 cache files under legacy keys to company-scoped keys and returns the count, and
 * any other kind switches a TabController panel's tab.
 */
package app.ui

import app.company.MigrationStores
import app.data.MigrationKeys
import app.company.ScopeHelper
import app.cache.FileCache
import app.odoo.sync.FileNameFilter
import app.tabs.TabController
import app.ui3.ChipGroupView
import app.ui3.SegmentedControl
import app.ui3.TabStrip
import org.json.JSONObject

/** Small tasks selected by [kind]; kind 4 moves cache files to company-scoped keys and returns how many it copied. */
internal class TaskRunner(
    private val target: Any,
    private val arg: Int,
    private val kind: Int,
) : Function0<Any?> {
    /**
     * Argument order differs from the primary constructor: index becomes arg and kind is 3.
     */
    internal constructor(index: Int, target: TabStrip) : this(target, index, 3)

    internal constructor(companies: MigrationStores, target: MigrationKeys, companyId: Int) : this(target, companyId, 4)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val type = arg
                val target = this.target as CalendarOptionsView
                with(target) {
                    @Suppress("UNCHECKED_CAST") val set = state.cache
                    // add returns false when type is already present, so a second call removes it.
                    if (!set.add(type)) set.remove(type)
                    refreshLists()
                }
            }

            1 -> return (target as ChipGroupView).checkedIds.contains(arg)
            2 -> return (target as SegmentedControl).selectedIndex == arg
            3 -> return arg == (target as TabStrip).selectedIndex
            4 -> {
                val companyId = arg
                val target = this.target as MigrationKeys
                var migrated = 0
                for (key in target.legacyKeys) {
                    val newKey = ScopeHelper.withCompanyScope(companyId, key)
                    // The scan for each key holds the FileCache lock, so other code that locks
                    // FileCache waits until those files are moved.
                    migrated += synchronized(FileCache) {
                        val dir = FileCache.cacheDir
                        var moved = 0
                        // Nothing is moved when the cache dir is unset or scoping leaves the key
                        // unchanged.
                        if (dir != null && key != newKey) {
                            for (f in dir.listFiles(FileNameFilter(5)) ?: emptyArray()) {
                                val o = runCatching { PayloadHolder(f, FileCache.codec).readJsonObject() }.getOrNull()
                                if (o == null) continue
                                val k = o.optString("k")
                                // Only files whose stored key starts with the legacy key plus a
                                // bar, and whose version is 1, qualify. For example, legacy key a
                                // and stored key a|x give tail |x and the new key newKey|x.
                                if (!k.startsWith(key + "|") || o.optInt("v") != 1) continue
                                val tail = k.substring(key.length)
                                val newFile = FileCache.fileFor(dir, newKey + tail)
                                // First writer wins — an existing cache under the new key is never overwritten.
                                if (!newFile.exists() && runCatching {
                                    PayloadHolder(newFile, FileCache.codec).writeFileText(
                                        JSONObject().put("v", 1).put("k", newKey + tail).put("at", o.optLong("at")).put("d", o.getJSONObject("d")).toString()
                                    )
                                    moved++
                                }.isFailure) continue
                                // The old file and its memory entry are dropped after a successful
                                // copy, and also when a file under the new key already exists,
                                // though then nothing is counted.
                                runCatching { f.delete() }
                                FileCache.memory.remove(k)
                            }
                        }
                        moved
                    }
                }
                return migrated
            }

            else -> {
                val panel = (target as TabController).panel
                // Nothing happens when arg is already the selected tab.
                if (arg != panel.selectedTab) {
                    panel.selectedTab = arg
                    (panel.cache.map as LinkedHashMap<*, *>).clear()
                    panel.refresh()
                }
            }
        }
        return Unit
    }
}
