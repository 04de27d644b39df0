package app.odoo

import java.time.format.DateTimeFormatter
import org.json.JSONArray

/** How Odoo writes values and domains: its server date-time format, domain terms and domains. */
object OdooFormats {
    /** Odoo's UTC date-time format for datetime fields. */
    val SERVER_DATETIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** One domain term: [field] [op] [value]. */
    fun term(field: String, op: String, value: Any?): JSONArray = JSONArray().put(field).put(op).put(value)

    /** A domain of [terms], all of which must hold. */
    fun domain(vararg terms: JSONArray): JSONArray = JSONArray().apply { terms.forEach { put(it) } }
}
