package app.menu

import android.content.Context
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.dispatch.AppServices
import app.form.PrefStore
import java.time.ZoneId

/**
 * What the screens show about the Odoo connection: the message for an error, the server address
 * and the key of the current connection, and the recent-record entries.
 */
object ErrorMessages {

    /** The message and hint for [e], in one line. */
    @JvmStatic
    fun describe(e: Throwable): String = OdooErrors.describeText(e)

    /** The connected server's address; empty when no Odoo is connected. */
    @JvmStatic
    fun getServerUrl(): String = runCatching { SessionManager.client().baseUrl }.getOrDefault("")

    @JvmStatic
    fun currentServer(): String = getServerUrl()

    @JvmStatic
    fun currentTarget(): String = getServerUrl()

    /**
     * Server, database and user of the saved connection, e.g. "https://x.odoo.com|x|7" (the account
     * key, [AppServices.accountKey]), the same before the first login of a process; empty when no
     * Odoo is connected. Caches are keyed by it, so two connections never share entries.
     */
    @JvmStatic
    fun currentConnection(): String = AppServices.accountKey()

    @JvmStatic
    fun connectionName(): String = currentConnection()

    @JvmStatic
    fun accountLabel(): String = currentConnection()

    @JvmStatic
    fun identityPrefix(): String = currentConnection()

    /** A recent-record entry for the record opened; null without a model or a positive id. */
    @JvmStatic
    fun createSuggestion(model: String, recordId: Int, title: String, subtitle: String, modelLabel: String): CaptureSuggestion? {
        if (model.isBlank() || recordId <= 0) return null
        return CaptureSuggestion(model, recordId, title.take(160), subtitle.take(200), modelLabel, System.currentTimeMillis())
    }

    /** The launcher's navigation store on [context]'s "wpf_nav" preferences. */
    @JvmStatic
    fun createHelper(context: Context): NavStore = NavStore(PrefStore(context, "wpf_nav"))

    @JvmStatic
    fun favouriteFor(model: String, recordId: Int, title: String, subtitle: String, modelLabel: String): CaptureSuggestion? =
        createSuggestion(model, recordId, title, subtitle, modelLabel)

    /** The zone event times are read in: the device's (ServiceFactory(24), the calendar store's zone supplier). */
    @JvmStatic
    fun load(): ZoneId = ZoneId.systemDefault()
}
