/*
 * ActivityChange subtype carrying a field name, its items and prevProv.
 */
package app.rules

data class Tags(val field: String, val items: List<Any?>, val prevProv: String?) : ActivityChange()
