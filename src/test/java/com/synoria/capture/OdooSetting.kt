package com.synoria.capture

import android.content.Context
import app.capture.model.AuthMode
import app.capture.model.ConnectionConfig
import app.capture.model.OdooClient
import app.dispatch.OdooSyncHelper
import app.form.PrefStore
import app.util.ModelHolder
import odoo.OdooServer
import outbox.HistoryStore
import outbox.SharedPreferencesStore
import javax.crypto.KeyGenerator

/**
 * Points the app's own connection setting at the Odoo stand-in: what OdooConnectionManager's
 * connectWithApiKey saves after its login. The connect screen cannot be driven for it, as
 * OdooAddress's URL pattern is a blanked literal in this code, so every typed address is refused.
 */
object OdooSetting {
    const val KEY = "test-api-key-0001"

    @JvmStatic
    fun pointAt(context: Context, odoo: OdooServer) {
        val client = OdooClient(odoo.url(), OdooServer.DB, "admin", KEY)
        val uid = client.authenticate()
        val helper = OdooSyncHelper(context)
        helper.saveConnection(ConnectionConfig(AuthMode.APIKEY, odoo.url(), OdooServer.DB, "admin", client.userName, uid, OdooServer.DB))
        // The JVM has no AndroidKeyStore (the phone's key hardware): the app's cached key stands in.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        (helper.store as PrefStore).putString("apiKeyEnc", HistoryStore.encrypt(KEY))
    }

    /** Settings → Saving: [background] false is "Stay open until Odoo answers" (the result card); the store is cached across tests. */
    @JvmStatic
    fun saving(context: Context, background: Boolean) {
        ModelHolder.store = SharedPreferencesStore(context, "oqc_save").apply { putBoolean("background_save", background) }
    }
}
