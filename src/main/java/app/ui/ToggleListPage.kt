package app.ui

import app.velmelor.ToggleItem

/** A page of on/off entries kept in [store]; [refresh] draws them again through [onRefresh]. */
class ToggleListPage(val store: MutableList<ToggleItem>, private val onRefresh: () -> Unit) {
    fun refresh() = onRefresh()
}
