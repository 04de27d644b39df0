package app.nav

import app.capture.model.SessionManager
import app.company.CompanyContext
import app.menu.CaptureSuggestion

/** A recent or favourite record of the search page: the same entry the screens list. */
typealias NavEntry = CaptureSuggestion

/** The saved recent and favourite lists' entries and the connection they belong to. */
object NavEntries {

    /**
     * Server, database and login of the connection, scoped to the active company; empty when no Odoo
     * is connected. The company migration moves these lists under the same key.
     */
    @JvmStatic
    fun connectionTag(): String {
        val conn = runCatching { SessionManager.getStore().getConnection() }.getOrNull() ?: return ""
        if (conn.baseUrl.isEmpty()) return ""
        return CompanyContext.scopedKey(conn.baseUrl.trimEnd('/') + "|" + conn.db + "|" + conn.login)
    }

    /** A saved entry read back; null without a model or a positive id. */
    @JvmStatic
    fun create(recordId: Int, at: Long, model: String, title: String, subtitle: String, label: String): NavEntry? {
        if (model.isBlank() || recordId <= 0) return null
        return CaptureSuggestion(model, recordId, title, subtitle, label, at)
    }
}
