package app.query

import org.json.JSONArray

/**
 * A duplicate search: records of [model] whose [label] field contains the searched text, within
 * the [extra] domain terms. [kind] tells the kind of search (2: a save step's marker).
 */
class SearchSpec(val kind: Int, val model: String, val label: String, val extra: List<JSONArray>)
