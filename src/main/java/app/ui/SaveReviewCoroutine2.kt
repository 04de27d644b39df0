package app.ui

import app.LoadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.ModelCatalog
import model.NamedRef
import model.ServerStatus
import app.form.AppSettings

/**
 * SaveReviewCoroutine's other kind, moved unchanged (nothing builds it; StartupStep, ServerCall,
 * LoadTask, ServerStatus and ModelCatalog exist nowhere): the startup sequence of chips,
 * connection status, user, then model catalog.
 */
class SaveReviewCoroutine2(private val host: CaptureFormPanel, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            else -> {
                // The flag is set only after the step returns, so if it throws, the step runs
                // again next time.
                if (!host.chipsLoaded) {
                    withContext(Dispatchers.Default, StartupStep(host, 0))
                    host.chipsLoaded = true
                }
                val state = withContext(Dispatchers.Default, ServerCall(3)) as ServerStatus?
                host.connectionState = state
                host.showStatus(state)
                // When there is no connection, the catalog is cleared and the views refreshed. The
                // user and catalog loads are skipped.
                if (state == null || !state.connected) {
                    host.modelCatalog = null
                    host.refreshModels()
                    host.updateViews()
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val userResult = withContext(Dispatchers.Default, ServerCall(4)) as Result<NamedRef>
                // A failed user lookup is reported but does not stop the catalog load.
                userResult.onSuccess {
                    host.user = it
                    host.userBadge?.refresh()
                }.onFailure {
                    host.showError(it)
                }
                val enabled = AppSettings.INSTANCE.settings().enabledModels
                // An empty enabled-models setting is passed as null rather than as an empty list.
                val modelsToLoad = if (enabled.isEmpty()) null else enabled
                @Suppress("UNCHECKED_CAST")
                val catalogResult = withContext(Dispatchers.Default, LoadTask(modelsToLoad, 13)) as Result<ModelCatalog>
                catalogResult.onSuccess {
                    host.modelCatalog = it
                    host.refreshModels()
                    host.updateViews()
                }.onFailure {
                    host.showError(it)
                }
                // Runs after the catalog load, whether it succeeded or failed.
                withContext(Dispatchers.Default, StartupStep(host, 1))
                if (host.recordSearch != null) {
                    host.showSearchPanel()
                    host.searchPanel?.search("")
                }
                return
            }
        }
    }
}
