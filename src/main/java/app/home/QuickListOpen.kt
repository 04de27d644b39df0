package app.home

import app.filter.FilterSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Insights quick-list pick (PickerCallback): opens [filter]'s record list, built off the main
 * thread since its query reads the Odoo fields first.
 */
class QuickListOpen(val screen: InsightsScreen, val filter: FilterSpec) : suspend (CoroutineScope) -> Unit {
    /** The decompiled call's form: (screen, filter, continuation, kind 21). */
    @Suppress("UNUSED_PARAMETER")
    constructor(screen: InsightsScreen, filter: FilterSpec, continuation: Any?, kind: Int) : this(screen, filter)

    override suspend fun invoke(scope: CoroutineScope) {
        val page = withContext(Dispatchers.IO) { RecordListScreen(filter) }
        screen.host.navigateTo(page)
    }
}
