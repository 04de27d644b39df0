package util

import app.ui.CaptureFormPanel
import app.ui3.BottomSheetLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import outbox.AppContainer
import outbox.DraftStore

/**
 * Fills the quick sheet's "More" sheet ([panel]) with the kept drafts, read off the main thread,
 * while that sheet is still the open one ([kind] 10, the only one built).
 */
class SuspendViewTask(
    private val host: CaptureFormPanel,
    private val panel: BottomSheetLayout,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val store = AppContainer.repositoryLazy.value as DraftStore
        val drafts = withContext(Dispatchers.IO) { synchronized(store.lock) { store.loadDrafts() } }
        if (host.moreSheet?.panel === panel) host.fillMoreSheet(panel, drafts)
    }
}
