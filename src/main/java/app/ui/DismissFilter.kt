package app.ui

import app.velmelor.ActivityItem

/** Picks the My day items to drop: [kind] 1, those whose record id is in [ids]. */
class DismissFilter(private val ids: Set<Int>, private val kind: Int) : (ActivityItem) -> Boolean {
    override fun invoke(item: ActivityItem): Boolean = when (kind) {
        1 -> item.recordId in ids
        else -> throw IllegalArgumentException("kind $kind")
    }
}
