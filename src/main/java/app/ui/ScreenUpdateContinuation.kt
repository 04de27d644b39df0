package app.ui

import app.capture.model.OdooErrors
import app.companies.CompanyPage
import app.company.CompanyRefresher
import app.menu.ErrorMessages
import app.odoo.sync.loadStageInfo
import app.tasks2.TestFailed
import app.tasks2.TestPassed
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
                // The test itself is CaptureSuspendLambda's job 0, run off the main thread.
                val result = withContext(
                    Dispatchers.IO,
                    CaptureSuspendLambda(screen, null, 0) as suspend CoroutineScope.() -> Any?
                )
                screen.testing = false
                screen.banner = when (result) {
                    is TestPassed -> Pair(Tone.Success, "Connected. Google Tasks answered with ${result.names.size} task list(s).")
                    is TestFailed -> Pair(Tone.Warning, result.error.formatTitle())
                    else -> Pair(Tone.Warning, "Google Tasks is not connected yet. Press Connect Google first.")
                }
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
                page.stageReadDone = true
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
