package model

/** A list view's loaded records, as Odoo's search_read returns them (SyncContinuation3 binds them). */
typealias ItemModel = org.json.JSONArray
