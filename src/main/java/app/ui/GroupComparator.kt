package app.ui

import app.menu.AppMenus

/**
 * Orders the Apps page's category groups (kind 0): in the order of [AppMenus.categories], groups
 * of other categories after them in the order first seen, the group without a category last.
 */
class GroupComparator(val kind: Int) : Comparator<Map.Entry<String?, *>> {
    override fun compare(a: Map.Entry<String?, *>, b: Map.Entry<String?, *>): Int = rank(a.key).compareTo(rank(b.key))

    private fun rank(key: String?): Int {
        if (key == null) return Int.MAX_VALUE
        val index = AppMenus.categories.indexOfFirst { it.key == key }
        return if (index < 0) Int.MAX_VALUE - 1 else index
    }
}
