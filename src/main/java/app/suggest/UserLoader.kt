package app.suggest

import app.capture.model.OdooClient
import app.odoo.OdooRecord

/** Reads the signed-in Odoo user once: [state] holds the client and, once read, the user. */
class UserLoader(client: OdooClient) {
    val state = State(client, null)

    class State(val first: OdooClient, var second: OdooRecord?)
}
