package app.home

import app.capture.model.ApiException
import app.filter.PostRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Insights post (ReferenceAdapter 13): sends [request] to Odoo off the main thread, then
 * reloads the numbers; an Odoo error is shown to the user.
 */
class InsightsPost(val screen: InsightsScreen, val request: PostRequest) : suspend (CoroutineScope) -> Unit {
    /** The decompiled call's form: (screen, request, continuation, kind 20). */
    @Suppress("UNUSED_PARAMETER")
    constructor(screen: InsightsScreen, request: PostRequest, continuation: Any?, kind: Int) : this(screen, request)

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.IO) { screen.host.client.call(request.model, request.method, request.args, write = true) }
        } catch (e: ApiException) {
            screen.host.showMessage(e.message ?: e.code)
            return
        }
        screen.refresh(force = true)
    }
}
