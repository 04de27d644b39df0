package tools

import app.capture.model.OdooClient
import app.odoo.sync.HistoryLine
import app.odoo.sync.loadMessages

/** Reads a context-toolbar section from Odoo. */
internal object SectionLoader {
    /** The record's history lines (its chatter), read with [client]. */
    fun load(client: OdooClient, model: String, recordId: Int): List<HistoryLine> =
        loadMessages(client, model, recordId)
}
