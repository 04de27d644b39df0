package app.dispatch

import org.json.JSONObject

/**
 * One page of records read by a [app.ui.DomainQuery]: the offset of the next page ([next], null
 * when there is none), the page's number and its rows.
 */
class RecordPage(val next: Int?, val page: Int, val rows: List<JSONObject>)
