package app.odoo.sync

import android.util.Log
import app.capture.model.ApiException

/** Maps Odoo's JSON answers; [handle] takes the error that came back instead (ReferenceAdapter 14). */
class JsonMapper {
    /** The last error handled, null until one comes back. */
    var lastError: ApiException? = null

    fun handle(error: ApiException) {
        lastError = error
        Log.w("JsonMapper", "Odoo answered ${error.code} (${error.ref}): ${error.message}")
    }
}
