package app.session

import app.capture.model.ConnectionStatus
import app.capture.model.SessionManager
import app.dispatch.OdooHelper2
import app.util.AppContextHolder

/** The signed-in Odoo session: its current user ([state]) and where its records open ([opener]). */
object Session {
    val state = State

    fun opener(): RecordOpener = RecordOpener

    object State {
        val users = Users
    }

    object Users {
        /** The connection's user; null while no connection is set up. */
        fun current(): ConnectionStatus? = runCatching { SessionManager.instance.getSettings() }.getOrNull()
    }

    /** Opens a record in the Odoo web client; false when it cannot be opened. */
    object RecordOpener {
        fun openInOdoo(companyId: Int, recordId: Int, model: String): Boolean =
            OdooHelper2(AppContextHolder.context, null).openRecord(recordId, companyId, model)
    }
}
