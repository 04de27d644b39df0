package app.ui

import app.capture.model.OdooClient

/** A server, database, login and API key typed on the connection screen, before they are saved. */
class ConnectionSettings(val url: String, val db: String, val login: String, val apiKey: String) {
    companion object {
        /** A client of its own for [settings], not the session's. */
        fun clientOf(settings: ConnectionSettings): OdooClient =
            OdooClient(settings.url, settings.db, settings.login, settings.apiKey)
    }
}
