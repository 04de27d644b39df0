package app.ui

import app.capture.model.OdooClient
import app.capture.model.SessionManager

/**
 * My day's client provider for a load (LoadSettingSuspend passes it with kind 6): each call gives
 * the current session's Odoo client, as MyDayPage's own load does.
 */
class PreferenceFlagAction(private val page: MyDayPage, private val kind: Int) : () -> OdooClient {
    override fun invoke(): OdooClient = SessionManager.client()
}
