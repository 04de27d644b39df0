package app.ui

import app.capture.model.ConnectionReport
import app.capture.model.SessionManager
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The account page's "Use API key" connect (SuspendAction3 case 0, run on IO): connects to the
 * address in the page's field with [db] (empty: detect), [login] and [apiKey]; a failure comes
 * back as a failed Result. [completion] is the compiled form's continuation slot; callers pass null.
 */
internal class ConnectionProbe(
    page: OdooAccountPage,
    private val db: String,
    private val login: String,
    private val apiKey: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Result<ConnectionReport> {
    private val url = page.urlField.text.toString()

    override suspend fun invoke(scope: CoroutineScope): Result<ConnectionReport> = runCatching {
        SessionManager.getStore().connectWithApiKey(url, db, login, apiKey)
    }
}
