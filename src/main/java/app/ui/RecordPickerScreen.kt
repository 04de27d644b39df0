package app.ui

import org.json.JSONArray

/** A record picker as RemoteSyncTask's activity query reads it: the search it runs. */
internal interface RecordPickerScreen {
    val api: RecordSearchApi
}

/** Searches records by name and email for [fields], at most [limit] rows, matched with [operator]. */
internal interface RecordSearchApi {
    fun search(name: String, email: String, fields: JSONArray, limit: Int, operator: String): Any?
}
