package links

import app.menu.UrlUtils

/** Web client links built on the phone, when the server gives none. */
object WebLinks {
    /** The web client's form of record [id] of [model] on [baseUrl]; null without a server or model. */
    fun record(id: Int, baseUrl: String?, model: String?): String? = UrlUtils.buildRecordUrl(id, baseUrl, model)
}
