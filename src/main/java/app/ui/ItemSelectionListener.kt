/*
 * Selection callback that routes a value to target by kind: 0 selects the id of the first checked
 * CompanyItem, if any, and other kinds send the value wrapped in ReplaceFilter.
 */
package app.ui

import app.company.AccountSession
import app.company.AskMode as UsageState
import app.companies.ReplaceFilter
import app.ui3.CompanyItem

class ItemSelectionListener(val target: AccountSession?, val kind: Int) : (Any?) -> Unit {
  override fun invoke(listener: Any?) {
    when (kind) {
      0 -> {
        val selected = (listener as List<CompanyItem>).firstOrNull { it.checked }
        if (selected != null) target?.selectId(selected.id.toInt())
      }

      else -> target!!.updateSelection(
        ReplaceFilter(listener as UsageState, 1)
      )
    }
  }
}
