package app.companies

import app.filter.DashState
import app.odoo.sync.ContextSettings

/**
 * Sets one switch of a settings copy: 3 side rail, 4 pop-up strip, 5 manual number entry,
 * 6 types with 0, 7 the whole record feature (ContextSettings); 9 all companies (DashState).
 */
class SetBoolField(private val field: Int, private val value: Boolean) : (Any?) -> Any? {
    override fun invoke(state: Any?): Any? = when (field) {
        3 -> (state as ContextSettings).copy(railOn = value)
        4 -> (state as ContextSettings).copy(popupStrip = value)
        5 -> (state as ContextSettings).copy(manualEntry = value)
        6 -> (state as ContextSettings).copy(showEmptyTypes = value)
        7 -> (state as ContextSettings).copy(enabled = value)
        9 -> (state as DashState).copy(allCompanies = value)
        else -> state
    }
}
