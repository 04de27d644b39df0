package app.ui

import app.capture.model.OdooErrors
import app.companies.CompanyPage
import app.company.CompanyRefresher
import app.menu.ErrorMessages
import app.odoo.sync.loadStageInfo
import app.tasks2.GoogleTasksHelper
import app.ui3.Tone
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A screen's background update, run on its scope; [kind] picks the screen: 3 GoogleTasksSetupScreen's
 * connection test, 8 RecordPage's stage list, 9 RecordSearchPanel's search once typing pauses,
 * 10 CompanyPage's read of the companies. The decompiled continuation slot is unused.
 */
class ScreenUpdateContinuation(
    private val target: Any,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            3 -> {
                val screen = target as GoogleTasksSetupScreen
                val lists = withContext(Dispatchers.IO) {
                    runCatching { GoogleTasksHelper.createClient(screen.context).listTaskLists() }
                }
                screen.testing = false
                screen.banner = lists.fold(
                    { Pair(Tone.Success, "Connected. Google Tasks answered with ${it.size} task list(s).") },
                    { Pair(Tone.Warning, OdooErrors.describeText(it)) },
                )
                screen.refresh()
            }
            8 -> {
                val page = target as RecordPage
                val stages = withContext(Dispatchers.IO) {
                    runCatching { loadStageInfo(page.scopedClient(), page.model, page.recordId).options }
                }
                stages.onSuccess { tags ->
                    page.tags = tags
                    Caches.completed[ErrorMessages.connectionName() + "|" + page.cacheKey] = tags
                }
                // The rows are drawn at full strength once the read is over.
                page.dimmed = true
                page.renderContent()
            }
            9 -> {
                val panel = target as RecordSearchPanel
                delay(panel.debounceDelay)
                panel.reset()
            }
            else -> {
                val page = target as CompanyPage
                val result = withContext(Dispatchers.IO) { CompanyRefresher.fetchCompanies() }
                page.reading = false
                page.status = result.fold(
                    { "Company list updated: ${it.companies.size} companies." },
                    { OdooErrors.describeText(it) },
                )
                page.render()
            }
        }
    }
}
