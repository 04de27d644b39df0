package app.api

import android.content.Context

/** The Odoo API client the save results' handler (outbox StoreFactory 5) is built with: the app's [context] and its [kind]. */
class OdooApiClient(val context: Context, val kind: Int)
