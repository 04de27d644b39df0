/*
 * Compares values in one of three ways picked by mode: 0 orders menu entries by their position in
 * AppMenus.apps, 1 orders FieldInfo values by lower-cased name, and any other mode orders by
 * score, highest first.
 */
package app.ui

import app.menu.AppMenus
import app.rules.FieldInfo
import app.guide.ScenarioRef as Attribute

class SortModel(val mode: Int) : Comparator<Any?> {

    override fun compare(first: Any?, second: Any?): Int {
        return when (mode) {
            0 -> {
                // order menu entries by their position in the app menu list
                val firstKey = (first as Map.Entry<*, *>).key
                // indexOfFirst gives -1 for a key missing from the list, so unknown entries sort
                // before all listed ones.
                val firstIndex = AppMenus.apps.indexOfFirst { it.key == firstKey }
                val secondKey = (second as Map.Entry<*, *>).key
                val secondIndex = AppMenus.apps.indexOfFirst { it.key == secondKey }
                compareValues(firstIndex, secondIndex)
            }
            1 -> compareValues((first as FieldInfo).name.lowercase(), (second as FieldInfo).name.lowercase())
            else -> compareValues((second as Attribute).score, (first as Attribute).score)
        }
    }
}
