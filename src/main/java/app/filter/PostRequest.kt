package app.filter

import org.json.JSONArray

/** A write the Insights screen sends to Odoo: [method] on [model] with [args] (ReferenceAdapter 13). */
class PostRequest(val model: String, val method: String, val args: JSONArray = JSONArray())
