package app.rpc

import app.capture.model.OdooClient

/** One account's connection to its Odoo server. */
class OdooConnection(val client: OdooClient)
