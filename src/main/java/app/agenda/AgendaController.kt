package app.agenda

import java.util.concurrent.Executor

/**
 * The agenda's card actions: Odoo work runs on [executor], screens open through [navigator].
 * claim and follow narrow the agenda to what the user [login] owns or follows, then [reload] it.
 */
class AgendaController(
    val executor: Executor,
    val navigator: AgendaNavigator,
    private val reload: () -> Unit,
) {
    var assignedTo: String? = null
        private set
    var followedBy: String? = null
        private set

    fun claim(login: String) {
        assignedTo = login
        reload()
    }

    fun follow(login: String) {
        followedBy = login
        reload()
    }
}

/** Where the agenda's cards open: a record's details or page, an activity event, a message. */
interface AgendaNavigator {
    fun openDetails(companyId: Int, recordId: Int, model: String, title: String)

    fun openRecord(companyId: Int, recordId: Int, model: String, title: String)

    fun post(event: Any)

    fun showMessage(text: String)
}
