/*
 * Search page callback: kind 0 resets the scope to ALL, ignoring the index passed; other kinds
 * store the query text, pick its scope, highlight the matching chip and re-render.
 */
package app.ui

import android.widget.TextView
import app.menu.FilterMode
import app.menu.SearchMatcher

class ScopeChipListener(val owner: SearchPage, val kind: Int) : (Any?) -> Unit {
  override fun invoke(listener: Any?) {
    when (kind) {
      0 -> owner.setScope((listener as Int).let { FilterMode.ALL })

      else -> {
        val query = listener as String
        owner.query = query
        val result = SearchMatcher.parseQuery(query)
        val requested = result.first as FilterMode
        val allScopes = listOf(FilterMode.ALL, FilterMode.CREATE, FilterMode.APPS, FilterMode.RECORDS)
        // ALL in the query keeps the current scope; chips are matched by index to allScopes, so
        // there are at most four.
        val resolved = if (requested != FilterMode.ALL) requested else owner.currentScope
        for (i in owner.scopeChips.indices) {
          val chip = owner.scopeChips[i]
          val isSelected = allScopes[i] == resolved
          owner.kit.styleSelected(chip as TextView, isSelected)
        }
        owner.updateFacets()
        owner.render()
        owner.scheduleSearch()
      }
    }
  }
}
