/*
 * Turns an item into an Int sort key looked up in lastTid. version picks the item's type and the
 * key to use. A missing value falls back to a fixed default, so unknown items sort last.
 */
package app.menu

import app.records.FieldGroup
import app.records.FieldRow
import app.records.PrivateDeclarationReference
import java.util.LinkedHashMap

/** Sort key lookups in [lastTid]; [version] selects the kind of item being ranked. */
class SortKeyFunction(
    private val lastTid: LinkedHashMap<*, *>,
    private val version: Int
) : (Any?) -> Int {
    override operator fun invoke(item: Any?): Int {
        when (this.version) {
            0 -> {
                val entry = item as MenuEntry
                // Live-count entries use the count stored under their name, or 0. Other entries
                // use their own count.
                return if (entry.usesLiveCount) {
                    (lastTid[entry.name] as Int?) ?: 0
                } else {
                    entry.count
                }
            }
            1 -> {
                val pair = item as Pair<*, *>
                val key = (pair.first as PrivateDeclarationReference).target.id
                // An id that is not in the map gets 9999, so it comes after known ids.
                return (lastTid[key] as Int?) ?: 9999
            }
            2 -> {
                val row = item as FieldRow
                // A row whose group is missing sorts at 999.
                val group = lastTid[row.groupName] as FieldGroup?
                return group?.sequence ?: 999
            }
            3 -> {
                val reference = item as PrivateDeclarationReference
                return (lastTid[reference.target.id] as Int?) ?: 9999
            }
            else -> {
                val indexed = item as IndexedValue<*>
                // The key is the wrapped value. Unknown values get Int.MAX_VALUE.
                return (lastTid[indexed.value] as Int?) ?: Int.MAX_VALUE
            }
        }
    }
}
