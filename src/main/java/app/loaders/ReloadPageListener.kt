package app.loaders

import android.content.Context
import android.widget.LinearLayout
import app.tasks2.GoogleTasksHelper
import app.ui.IntegrationsPage
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fills the Integrations page's Google account box ([kind] 9): the account Calendar and Tasks
 * will use, resolved off the main thread (the stored one, else the chosen Google calendar's), or
 * the problem that keeps one from being used.
 */
class ReloadPageListener(
    private val ctx: Context,
    private val box: LinearLayout,
    private val page: IntegrationsPage,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) { runCatching { GoogleTasksHelper.resolveAccountEmail(ctx) } }
        val kit = page.kit
        box.removeAllViews()
        val account = result.getOrNull()
        box.addView(
            when {
                account == null -> kit.createFootnote(result.exceptionOrNull()?.message ?: "The Google account could not be read.", kit.colors.danger)
                account.isBlank() -> kit.createFootnote("No Google account chosen yet.", kit.colors.muted)
                else -> kit.createFootnote("Google account: $account", kit.colors.muted)
            }
        )
    }
}
