package app.odoo.sync

import app.capture.model.OdooClient

/** Keeps the client's language in step with the Odoo user's. */
object LanguageSync {
    /** Reads the user's language from Odoo into [client]; a failed read keeps the one it has. */
    @JvmStatic
    fun sync(client: OdooClient) {
        runCatching {
            val me = client.read("res.users", listOf(client.uid), listOf("lang")).optJSONObject(0)
            val lang = me?.opt("lang") as? String
            if (lang != null) client.lang = lang
        }
    }
}
