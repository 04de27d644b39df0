package app.ui

import app.capture.model.OdooClient
import app.dispatch.RecordPage
import org.json.JSONArray

/**
 * A read of the records matching [domain] through [client]; [kind] tells which: 3 reads users
 * (res.users: name, login, email and company), the read of the signed-in user's own record.
 */
class DomainQuery(val client: OdooClient, val kind: Int, val domain: JSONArray) {

    fun fetch(): RecordPage {
        val rows = when (kind) {
            3 -> client.searchRead("res.users", domain, listOf("name", "login", "email", "company_id"))
            else -> throw IllegalArgumentException("No query of kind $kind")
        }
        return RecordPage(null, 1, (0 until rows.length()).map { rows.getJSONObject(it) })
    }
}

/** Runs a [DomainQuery] on the calling thread (callers are off the main thread). */
object RequestRunner {
    fun run(query: DomainQuery): RecordPage = query.fetch()
}
