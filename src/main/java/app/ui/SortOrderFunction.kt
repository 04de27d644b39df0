/*
 * Moves the entry's key within the launcher order through moveItem, passing an offset of 1 for
 * mode 0 and -1 for any other mode.
 */
package app.ui

import app.menu.AppEntry
import app.menu.LauncherConfig
import java.util.ArrayList

class SortOrderFunction(
    val sorter: AppEntry,
    val items: ArrayList<Any?>,
    val mode: Int,
) : Function1<LauncherConfig, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(it: LauncherConfig): Any? {
        return when (mode) {
            0 -> it.moveItem(1, sorter.key, items as ArrayList<String>)
            else -> it.moveItem(-1, sorter.key, items as ArrayList<String>)
        }
    }
}
