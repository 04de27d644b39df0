package app.session

import app.capture.model.OdooClient

/** Makes sure a client is signed in before it is used. */
object SessionGuard {
    fun wrap(client: OdooClient): OdooClient {
        client.ensureConnected()
        return client
    }
}
