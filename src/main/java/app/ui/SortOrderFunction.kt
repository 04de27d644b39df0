package app.ui

import app.menu.FormState
import app.menu.LauncherConfig
import java.util.ArrayList

class SortOrderFunction(
    val sorter: FormState,
    val items: ArrayList<Any?>,
    val mode: Int,
) : Function1<LauncherConfig, Any?> {

    override fun invoke(it: LauncherConfig): Any? {
        return when (mode) {
            // Mode 0 shifts by +1. Any other mode shifts by -1.
            0 -> it.shift(1, sorter.key, items)
            else -> it.shift(-1, sorter.key, items)
        }
    }
}
