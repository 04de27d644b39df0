package app.ui

import app.activity.ActivityCounter
import app.activity.DateTimes
import app.activity3.AgendaData
import app.activity3.ServiceContainer
import app.capture.model.ApiException
import app.ui2.NotificationUi
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Holds the Odoo agenda session for one screen and launches its Odoo calls on the host scope.
 */
class OdooSession(
    val host: Navigator,
    private val odooModel: ServiceContainer,
    private val connKey:   () -> Any?
) {
    /**
     * Defaults to the current date in the device time zone.
     */
    var timestamp = DateTimes.toDateValue(Instant.now(), ZoneId.systemDefault())
    var loaded    = false
    var session: AgendaData? = null
        private set
    var lastMessage: String? = null
    var started  = false
    var counter = ActivityCounter.count
        private set

    val queue = NotificationUi(host.context, 2)
    var poller: MenuActions? = null

    fun updateModelCount(i: Int, model: String) {
        // Uses id 0 when there is no session or the lookup gives nothing.
        val value = session?.lookupId(i, model) ?: 0
        host.scope.launch { odooModel.getConnectionCache(model, value) }
    }

    fun transformSession(transform: (Any?) -> Any?) {
        val planCache = odooModel.api
        // connKey must return a String; any other value makes this cast throw. The cached entry is
        // replaced only if one exists.
        val key = connKey() as String
        planCache.getCachedPlan(key)
            ?.let { planCache.storePlan(key, transform(it) as AgendaData) }
        session?.let { session = transform(it) as AgendaData }
        poller?.run()
    }

    fun launch(block: (Any?) -> Any?, onSuccess: (Any?) -> Any?, onFailure: (Any?) -> Any?) {
        host.scope.launch { odooModel.runWithCredentialsRetry(block, onSuccess, onFailure) }
    }

    fun connect(reconnect: Boolean, task: () -> Unit) {
        // Connects only once per instance, because nothing here resets started. Reconnects only on
        // request and when hasCredentials is exactly true.
        if (started) return
        started = true
        host.scope.launch {
            if (reconnect && odooModel.hasCredentials() == true)
                odooModel.reconnect()
            task()
        }
    }

    companion object {

        /**
         * The failure handler is always LambdaDispatcher with kind 8.
         */
        fun runWithRetry(
            session: OdooSession,
            block: (Any?) -> Any?,
            onSuccess: (Any?) -> Any?
                        ) =
            session.launch(block, onSuccess, LambdaDispatcher(8, session))

        /**
         * Maps known error codes to user messages. Other codes show the error message, or else the
         * code itself.
         */
        fun messageOf(error: Throwable): String = when (error) {
            is ApiException -> when (error.code) {
                "NOT_CONNECTED", "NOT_CONFIGURED" ->
                    "Connect Odoo first (Settings > Odoo account)."
                "NETWORK", "TIMEOUT" ->
                    "Odoo is not reachable. Check your internet connection."

                "LOGGED_OUT" -> "Your Odoo session ended. Log in again."
                else -> error.message ?: error.code
            }
            else -> error.message ?: "Something went wrong."
        }
    }
}
