package outbox

import app.api.OdooApiClient
import app.callbacks.ResultCallback
import app.capture.model.SessionManager
import app.handlers.HandlerHolder
import app.tasks.ResultHandler
import app.ui.ServiceFactory
import app.ui.UiAction

/**
 * The kinds of [StoreFactory] whose classes are not in the app yet, moved here unchanged: 5 the
 * save results' handler (AppContainer.resultHandlerLazy, which nothing reads) and 6 (nothing builds it).
 */
class StoreFactory2(val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            5 -> {
                // A failure to register the listener is ignored, so the result handler is still
                // built.
                runCatching {
                    SessionManager.fallbackInstance.addListener { LambdaDispatcher(2)(it) }
                }
                ResultHandler(
                    AppContainer.outboxQueue,
                    AppContainer.sendRunnerLazy.value as SendRunner,
                    OdooApiClient(AppContainer.appContext, 1),
                    LambdaDispatcher(3),
                    ResultCallback(7),
                    UiAction(2),
                    ServiceFactory(24),
                    ServiceFactory(25)
                )
            }

            6 -> HandlerHolder.create()
            else -> Unit
        }
    }
}
