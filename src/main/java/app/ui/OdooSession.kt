package app.ui

import app.activity.ActivityCounter
import app.activity.DateTimes
import app.activity3.ActivityRepository
import app.activity3.AgendaData
import app.activity3.ServiceContainer
import app.activity3.TaskRecord
import app.calendar.EntryStatus
import app.capture.model.ApiException
import app.tasks2.JobStore
import calendar.sync.CalendarStore
import app.ui2.NotificationUi
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the Odoo agenda session for one screen and launches its Odoo calls on the host scope.
 */
class OdooSession(
    @JvmField
    val host: Navigator,
    @JvmField
    val odooModel: ServiceContainer,
    val connKey:   () -> Any?
) {
    /**
     * Defaults to the current date in the device time zone.
     */
    var timestamp = DateTimes.toDateValue(Instant.now(), ZoneId.systemDefault())
    var loaded    = false
    var session: AgendaData? = null
    var lastMessage: String? = null
    var started  = false
    var counter = ActivityCounter.count
        private set

    val queue = NotificationUi(host.context, 2)
    @JvmField
    var poller: MenuActions? = null
    /** The screen's redraw ([poller]) under the name the meeting panel's jobs call. */
    val onDataChanged: MenuActions? get() = poller

    /** [host] and [poller] as getters too: some Java callers read the fields, others call these. */
    fun getHost(): Navigator = host
    fun getPoller(): MenuActions? = poller
    /** The host's client (RefreshSuspend's calendar status reads a snapshot of it). */
    fun getClient(): app.capture.model.OdooClient = host.client

    fun updateModelCount(i: Int, model: String) {
        // Uses id 0 when there is no session or the lookup gives nothing.
        val value = session?.lookupId(i, model) ?: 0
        host.scope.launch { host.openUrl(host.client.recordUrl(i, value, model)) }
    }

    /** A plan change after a delete on the phone (SyncRecordsTask drops the meeting), as [transformSession]. */
    fun register(transform: (Any?) -> Any?) = transformSession(transform)

    /** Changes the plan's data (cached and shown) with [change]. */
    fun update(change: (AgendaData) -> AgendaData) = transformSession { change(it as AgendaData) }

    /** Where the plan's short notes go: the screen's message line ([showToast]). */
    val feedback: OdooSession get() = this

    /** The last short note, shown in the plan's banner. */
    var note: String? = null

    fun showToast(message: String) {
        note = message
        poller?.run()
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
        host.scope.launch { runWithCredentialsRetry(block, onSuccess, onFailure) }
    }

    fun connect(reconnect: Boolean, task: () -> Unit) {
        // Connects only once per instance, because nothing here resets started. Reconnects only on
        // request and when hasCredentials is exactly true.
        if (started) return
        started = true
        host.scope.launch {
            if (reconnect && host.client.login.isNotEmpty())
                withContext(Dispatchers.IO) { host.client.reconnect(true) }
            task()
        }
    }

    /** True while the shown plan is a saved one (cache or an error fallback), so its age shows. */
    var stale = false

    /**
     * Runs [block] on the IO dispatcher with an ActivityRepository over the host's client. A call
     * refused because the Odoo session lapsed gets one fresh login and one retry. The result goes
     * to [onSuccess], a failure's user message to [onFailure], both on the host's scope.
     */
    private suspend fun runWithCredentialsRetry(block: (Any?) -> Any?, onSuccess: (Any?) -> Any?, onFailure: (Any?) -> Any?) {
        val result = withContext(Dispatchers.IO) {
            runCatching { block(ActivityRepository(host.client)) }.recoverCatching { e ->
                if (e !is ApiException || e.code !in CREDENTIAL_CODES) throw e
                host.client.reconnect(true)
                block(ActivityRepository(host.client))
            }
        }
        result.fold({ onSuccess(it) }, { onFailure(messageOf(it)) })
    }

    /**
     * Loads the plan through the plan cache ([force] skips a fresh cached one). A failed load
     * keeps the saved plan, marked stale, with the error in lastMessage. [done] runs on the host's
     * scope afterwards.
     */
    fun load(force: Boolean, done: () -> Unit) {
        host.scope.launch {
            val record = withContext(Dispatchers.IO) { runOdooAction(this@OdooSession, force) } as TaskRecord
            record.state?.let { session = it; timestamp = AgendaData.buildInfo(it) }
            stale = record.active
            lastMessage = record.label
            loaded = true
            counter = ActivityCounter.count
            done()
        }
    }

    /** Shows the plan saved on disk for this connection until a load finishes; true when one was restored. */
    suspend fun restoreSaved(): Boolean {
        val saved = withContext(Dispatchers.IO) { odooModel.api.getCachedPlan(connKey() as String) } ?: return false
        // A load that finished first wins.
        if (session != null) return false
        session = saved
        timestamp = AgendaData.buildInfo(saved)
        stale = true
        return true
    }

    /**
     * Reads the events this app put into the phone calendar (each JobStore entry with its phone
     * event, null once it was removed there) and the Odoo-to-phone links, then redraws the plan.
     */
    internal suspend fun loadPhoneCalendar(panel: MeetingPanel) {
        val (entries, links) = withContext(Dispatchers.IO) {
            val phone = odooModel.preferences.first as CalendarStore
            JobStore(host.context.filesDir).readCalendarEntries()
                .map { EntryStatus(it, runCatching { phone.queryById(it.eventId) }.getOrNull()) } to
                odooModel.database.loadEvents().associateBy { it.odooEventId }
        }
        panel.phoneEvents = entries
        panel.linkedEvents = links
        poller?.run()
    }

    /** "New Odoo task": the capture form of a new Odoo task. */
    fun openOdooTask() {
        host.navigateTo(DraftsPage("task"))
    }

    companion object {

        /**
         * The failure handler is always LambdaDispatcher with kind 8.
         */
        @JvmStatic
        fun runWithRetry(
            session: OdooSession,
            block: (Any?) -> Any?,
            onSuccess: (Any?) -> Any?
                        ) =
            session.launch(block, onSuccess, LambdaDispatcher(8, session))

        /** [runWithRetry] under the name the tasks tab's star calls, its block taking the ActivityRepository. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun execute(session: OdooSession, block: (ActivityRepository) -> Unit, onSuccess: (Any?) -> Any?) =
            runWithRetry(session, block as (Any?) -> Any?, onSuccess)

        /**
         * Maps known error codes to user messages. Other codes show the error message, or else the
         * code itself.
         */
        /** Error codes of a lapsed Odoo login, retried once after a fresh login. */
        private val CREDENTIAL_CODES = setOf("LOGGED_OUT", "AUTH_EXPIRED")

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
